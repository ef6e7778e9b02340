package com.milevia.base.parser;

import java.io.EOFException;

/**
 * Reads a cached chapter file, stored as UTF-16LE (two bytes a char, no BOM), one char at a time
 * in either direction. index is the char offset of the next forward read; the views move it
 * directly. The file is read through BookReader a window of chars at a time.
 */
public class BookParser {
    /**
     * Chars held in memory at once (16384 bytes, BookReader's chunk size).
     */
    private static final int WINDOW = 8192;

    /**
     * Length of the text in chars.
     */
    public int totalSize;
    public int index = 0;

    private BookReader reader;
    private final byte[] window = new byte[WINDOW * 2];
    /**
     * Char offset of the first char in the window, or -1 before the first read.
     */
    private int windowStart = -1;
    private int windowLength = 0;

    public BookParser(String path) throws Exception {
        reader = new BookReader(path);
        totalSize = reader.getTotalLen() / 2;
    }

    private char charAt(int pos) {
        if (windowStart < 0 || pos < windowStart || pos >= windowStart + windowLength) {
            // The window is centred on pos, so reads in either direction stay inside it.
            windowStart = Math.max(0, pos - WINDOW / 2);
            windowLength = Math.min(WINDOW, totalSize - windowStart);
            reader.read(window, windowStart * 2, windowLength * 2);
        }
        int b = (pos - windowStart) * 2;
        return (char) ((window[b] & 0xff) | ((window[b + 1] & 0xff) << 8));
    }

    /**
     * Returns the char at index, then moves index forward. At the end index is left unchanged.
     */
    public char readNextChar() throws EOFException {
        if (index < 0) {
            index = 0;
        }
        if (index >= totalSize) {
            throw new EOFException();
        }
        return charAt(index++);
    }

    /**
     * Moves index back, then returns the char there. At the start index is left unchanged.
     */
    public char readBackChar() throws EOFException {
        if (index > totalSize) {
            index = totalSize;
        }
        if (index <= 0) {
            throw new EOFException();
        }
        return charAt(--index);
    }

    public int getPosition() {
        return index;
    }

    /**
     * Clamped to 0..totalSize.
     */
    public void setPosition(int position) {
        index = Math.max(0, Math.min(position, totalSize));
    }

    public boolean isEnd(int position) {
        return position >= totalSize;
    }

    public boolean isStart(int position) {
        return position <= 0;
    }

    public void close() {
        if (reader != null) {
            reader.destroy();
        }
    }
}
