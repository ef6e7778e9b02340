package com.api.content;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Guesses the charset of fetched page bytes; the sites serve GBK and UTF-8.
 */
public class CharsetDetector {

    /**
     * @return a Java charset name: "UTF-8" for bytes that are valid UTF-8 (plain ASCII included);
     * otherwise the detector's Chinese charset (GB18030 or BIG5), and "GBK" for any other guess,
     * since on short GBK text the detector can answer e.g. TIS620 or WINDOWS-1252.
     */
    public static String guessEncoding(byte[] bytes) {
        try {
            Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            // not UTF-8: ask the detector
        }
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        if (Constants.CHARSET_GB18030.equals(charset) || Constants.CHARSET_BIG5.equals(charset)) {
            return charset;
        }
        return "GBK";
    }
}
