/*
 * Holds a single permission name as a string constant for other code to reference.
 */
package com.milevia.reader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.onedrop.reader.permission.C2D_MESSAGE";
    }
}
