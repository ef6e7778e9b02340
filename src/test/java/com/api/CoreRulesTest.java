/*
 * Robolectric checks of three standalone utilities. The charset guesser must recover text encoded
 * in either GBK or UTF-8. The pinyin helper must give initials. ACache must store, replace and
 * miss values correctly.
 */
package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.api.content.CharsetDetector;
import com.ft.core.utils.ACache;
import com.milevia.xw.util.HanZi2PinYinUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the fetchers, the shelf and the caches rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreRulesTest {
    /**
     * A whole page and a short fragment, so the guess is checked on both long and short inputs.
     */
    private static final String PAGE = "<html><head><title>第一章 少年</title></head><body>"
            + "<div id=\"content\">天色渐暗，山间的小路上走来一个背着竹篓的少年。</div></body></html>";
    private static final String LINK = "<a href=\"/book/12/\">斗破苍穹</a> 作者：天蚕土豆";

    @Test
    public void charsetGuessDecodesGbkAndUtf8Pages() throws Exception {
        for (String text : new String[]{PAGE, LINK}) {
            for (String served : new String[]{"GBK", "UTF-8"}) {
                byte[] bytes = text.getBytes(served);
                // The text is encoded in the served charset, decoded with the guessed one, and
                // must come back unchanged. A wrong guess yields different characters.
                assertEquals(served + ": " + text, text, new String(bytes, CharsetDetector.guessEncoding(bytes)));
            }
        }
    }

    @Test
    public void pinyinHeadCharsTakeFirstLetterOfEachHanzi() {
        assertEquals("dpcq2", HanZi2PinYinUtil.getPinYinHeadChar("斗破苍穹2"));
    }

    @Test
    public void aCacheRoundTrip() {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        ArrayList<String> value = new ArrayList<>(Arrays.asList("tale", "天色渐暗"));
        cache.put("tale_42", value);
        assertEquals(value, cache.getAsObject("tale_42"));
        // Putting to the same key replaces the earlier value, even when the new value is of
        // another type.
        cache.put("tale_42", "newer");
        assertEquals("newer", cache.getAsObject("tale_42"));
        // A key that was never put reads as null.
        assertNull(cache.getAsObject("tale_43"));
    }
}
