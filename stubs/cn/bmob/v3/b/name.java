// Stand-in for an internal type of the 3.5-era Bmob Android SDK, named as cn/bmob/v3/b/a/c/mine.java
// uses it: an HTTP response body (its media type, its length, its bytes).
package cn.bmob.v3.b;

import okio.BufferedSource;

public abstract class name {
    /** The body's media type, or null when unknown. */
    public abstract in_2 Code();

    /** The body's length in bytes, or -1 when unknown. */
    public abstract long V();

    /** The body's bytes. */
    public abstract BufferedSource I();
}
