/*
 * Holds the app's custom C2D_MESSAGE permission name as a nested string constant.
 */
package omg.apps.flagsfun;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "omg.apps.flagsfun.permission.C2D_MESSAGE";
    }
}
