/*
 * Holds permission name constants as static strings for use elsewhere.
 */
package com.app.wave;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.app.wave.permission.C2D_MESSAGE";
        public static final String wr="wr";
    }
}
