/*
 * Declares this package's C2D_MESSAGE permission name as a constant.
 */
package com.evritro.detectstory;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evritro.detectstory.permission.C2D_MESSAGE";
    }
}
