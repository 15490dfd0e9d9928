/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package nl.norbero.fundrunner;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "nl.norbero.fundrunner.permission.C2D_MESSAGE";
    }
}
