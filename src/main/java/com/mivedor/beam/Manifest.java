/*
 * Declares the app-specific C2D_MESSAGE permission name for use in Java code.
 */
package com.mivedor.beam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mivedor.beam.permission.C2D_MESSAGE";
    }
}
