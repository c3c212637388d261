/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.cymeza.military;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cymeza.military.permission.C2D_MESSAGE";
    }
}
