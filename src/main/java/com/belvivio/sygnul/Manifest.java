/*
 * Holds a single permission name string as a constant inside a nested permission class.
 */
package com.belvivio.sygnul;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sygnul.sygnul.permission.C2D_MESSAGE";
    }
}
