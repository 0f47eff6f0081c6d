/*
 * Holds a single static equality helper that accepts nulls on either side.
 */
package com.dalvevo.alatfal;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
