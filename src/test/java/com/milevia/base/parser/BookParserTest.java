/*
 * Checks that a chapter file can be read one char at a time forwards to the end and backwards to
 * the start, ending with EOFException each way. It also checks jumps made with setPosition and the
 * parser's public index field. Each test writes its text to a temporary file and opens a new
 * BookParser on that path.
 */
package com.milevia.base.parser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A cached chapter (UTF-16LE, no BOM) read char by char both ways, as BookBodyView pages it. */
public class BookParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Longer than the parser's read window, so both directions cross window edges. */
    private String text() {
        StringBuilder sb = new StringBuilder();
        // Each pass appends one line: for i = 0 that is "第0行，abc\n", 8 chars. Lines grow as i
        // gains digits, and the loop stops once the text reaches 20000 chars.
        for (int i = 0; sb.length() < 20000; i++) {
            sb.append("第").append(i).append("行，abc\n");
        }
        return sb.toString();
    }

    private BookParser open(String text) throws Exception {
        File f = tmp.newFile("chapter.txt");
        // getBytes with UTF_16LE writes no BOM and two bytes per char. The file starts straight
        // with text, as a cached chapter does.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_16LE));
        return new BookParser(f.getPath());
    }

    @Test
    public void readsForwardToTheEnd() throws Exception {
        String text = text();
        BookParser p = open(text);
        // totalSize counts chars, not bytes: the file holds twice this many bytes.
        assertEquals(text.length(), p.totalSize);
        StringBuilder got = new StringBuilder();
        // The loop ends by isEnd, not by catching the exception, so the EOFException below is only
        // thrown by the extra read past the end.
        while (!p.isEnd(p.getPosition())) {
            got.append(p.readNextChar());
        }
        assertEquals(text, got.toString());
        try {
            p.readNextChar();
            fail("no EOF at the end");
        } catch (EOFException expected) {
        }
        // The failed read past the end leaves the position at the end instead of moving it
        // further.
        assertEquals(text.length(), p.getPosition());
        p.close();
    }

    @Test
    public void readsBackToTheStart() throws Exception {
        String text = text();
        BookParser p = open(text);
        // Reading backwards starts from position totalSize, one past the last char.
        p.setPosition(p.totalSize);
        StringBuilder got = new StringBuilder();
        while (!p.isStart(p.getPosition())) {
            got.append(p.readBackChar());
        }
        assertEquals(new StringBuilder(text).reverse().toString(), got.toString());
        try {
            p.readBackChar();
            fail("no EOF before the start");
        } catch (EOFException expected) {
        }
        assertEquals(0, p.getPosition());
        p.close();
    }

    @Test
    public void jumpsAndStepsLikeTheViews() throws Exception {
        String text = text();
        BookParser p = open(text);
        p.setPosition(15000);
        // Reading back from 15000 returns char 14999 and moves the position to 14999. The next
        // forward read therefore returns that same char and moves back to 15000.
        assertEquals(text.charAt(14999), p.readBackChar());
        assertEquals(text.charAt(14999), p.readNextChar());
        // The views give a char back by moving index themselves.
        p.index--;
        // After index is decremented from 15000 to 14999, the forward read returns char 14999 once
        // more.
        assertEquals(text.charAt(14999), p.readNextChar());
        p.setPosition(3);
        assertEquals(text.charAt(3), p.readNextChar());
        // A position 10 past the last char still counts as the end.
        p.setPosition(text.length() + 10);
        assertTrue(p.isEnd(p.getPosition()));
        p.close();
    }
}
