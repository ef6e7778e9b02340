/*
 * Gives random access to a file's bytes through a single forward-only DataInputStream, with
 * currentPos recording how far into the file the stream has been read. Forward seeks read and
 * discard bytes. Backward seeks close the stream, reopen it from filePath and read forward from
 * the start. The file length is cached in totalLen each time the stream is opened, and read clamps
 * every request to it.
 */
package com.milevia.base.parser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BookReader {
    /**
     * The one open stream; openDataInputStream and destroy close it and replace it, or set it to
     * null.
     */
    private DataInputStream datainputstream;
    /**
     * Byte offset the stream is positioned at; read uses it to choose between skipping forward and
     * reopening.
     */
    private int currentPos = 0;
    private String filePath;
    private int totalLen;
    private static final int BUFFER = 16384;

    public int getTotalLen() {
        return totalLen;
    }

    /**
     * Errors while opening are printed rather than rethrown.
     */
    public BookReader(String inputPath) throws Exception {

        try {
            filePath = inputPath;
            datainputstream = openDataInputStream();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any existing stream first, then records the file length before opening a fresh stream
     * at offset 0.
     */
    private DataInputStream openDataInputStream() throws IOException {
        destroy();
        totalLen = (int) new File(filePath).length();
        return new DataInputStream(new FileInputStream(filePath));
    }

    // Reads the first two bytes as a little-endian unsigned value.
    private int bytesToInt(byte[] bytes) {
        int addr = 0;
        for (int i = 0; i < 2; i++)
            addr += (bytes[i] >= 0 ? (int) bytes[i] : (int) bytes[i] + 256)
                    << (8 * i);
        return addr;
    }

    public void destroy() {
        try {
            if (datainputstream != null) {
                datainputstream.close();
                datainputstream = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies up to range bytes, starting at file offset position, into the start of buffer, which
     * must hold at least the clamped range. Returns the byte count, or 0 when position is outside
     * 0..totalLen.
     */
    public int read(byte[] buffer, int position, int range) {
        if (position < 0 || position > totalLen)
            return 0;
        // The stream cannot move back, so it is reopened and position bytes are read from the
        // start.
        if (position < currentPos) {
            skip(position, true);
            currentPos = 0;
        } else {
            skip(position - currentPos, false);
        }
        // Clamps the request to the end of the file, e.g. position 90 with range 20 in a 100-byte
        // file reads 10 bytes.
        if (position + range > totalLen) {
            range = totalLen - position;
        }

        byte[] temp = new byte[range];
        if (range < BUFFER) {
            try {
                datainputstream.readFully(temp);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Large reads go in BUFFER-sized chunks plus a remainder, e.g. range 40000 gives two
            // chunks of 16384 and then 7232 bytes.
            int off = 0;
            int num = range / BUFFER;
            for (int i = 0; i < num; i++) {
                byte[] buf = new byte[BUFFER];
                try {
                    datainputstream.readFully(buf);
                    System.arraycopy(buf, 0, temp, off, BUFFER);
                    off += BUFFER;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            byte[] buf = new byte[range - off];
            try {
                datainputstream.readFully(buf);
                System.arraycopy(buf, 0, temp, off, range - off);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.arraycopy(temp, 0, buffer, 0, temp.length);
        // The stream now sits just past the bytes returned, which lets the next forward read skip
        // only the gap.
        currentPos = temp.length + position;
        System.gc();
        return temp.length;
    }

    /**
     * Moves the stream forward by distance bytes by reading and discarding them, in BUFFER-sized
     * chunks when distance is large. When reset is set, the stream is first reopened at offset 0.
     */
    private void skip(int distance, boolean reset) {
        if (reset) {
            try {
                datainputstream.close();
                datainputstream = openDataInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (distance > 0) {
            if (BUFFER > distance) {
                byte[] tmp = new byte[distance];
                try {
                    datainputstream.readFully(tmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                int num = distance / BUFFER;

                for (int i = 0; i < num; i++) {
                    byte[] buf = new byte[BUFFER];
                    try {
                        datainputstream.readFully(buf);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                byte[] buf = new byte[distance - (num * BUFFER)];
                try {
                    datainputstream.readFully(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.gc();
        }
    }
}
