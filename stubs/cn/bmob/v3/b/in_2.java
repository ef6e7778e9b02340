// Stand-in for an internal type of the 3.5-era Bmob Android SDK, named as cn/bmob/v3/b/a/c/mine.java
// uses it: a media type parsed from a Content-Type value such as "text/html; charset=utf-8".
package cn.bmob.v3.b;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class in_2 {
    private static final Pattern TYPE = Pattern.compile("\\s*([^\\s/;\"]+)/([^\\s/;\"]+)\\s*(?:;.*)?");
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset\\s*=\\s*\"?([^\\s;\"]+)\"?", Pattern.CASE_INSENSITIVE);

    private final String type;
    private final String subtype;
    private final String charset;

    private in_2(String type, String subtype, String charset) {
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    /** The parsed media type, or null when the value is not of the form type/subtype[; params]. */
    public static in_2 Code(String value) {
        Matcher m = TYPE.matcher(value);
        if (!m.matches()) {
            return null;
        }
        Matcher c = CHARSET.matcher(value);
        return new in_2(m.group(1).toLowerCase(Locale.US), m.group(2).toLowerCase(Locale.US),
                c.find() ? c.group(1) : null);
    }
}
