// Stand-in for an internal type of the 3.5-era Bmob Android SDK, named as cn/bmob/v3/b/a/c/mine.java
// uses it: the body length that the response headers declare.
package cn.bmob.v3.b.a.c;

import cn.bmob.v3.b.there;

public final class I {
    private I() {
    }

    /** The Content-Length header as a number, or -1 when absent or not a number. */
    public static long Code(there headers) {
        String length = headers.Code("Content-Length");
        if (length == null) {
            return -1;
        }
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
