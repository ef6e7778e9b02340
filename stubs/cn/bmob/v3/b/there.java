// Stand-in for an internal type of the 3.5-era Bmob Android SDK, named as cn/bmob/v3/b/a/c/mine.java
// uses it: HTTP response headers, looked up by name.
package cn.bmob.v3.b;

public final class there {
    private final String[] namesAndValues;

    /** Alternating header names and values, in the order received. */
    public there(String... namesAndValues) {
        this.namesAndValues = namesAndValues.clone();
    }

    /** The last value of the named header (names ignore case), or null when it is absent. */
    public String Code(String name) {
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) {
                return namesAndValues[i + 1];
            }
        }
        return null;
    }
}
