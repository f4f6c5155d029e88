/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package az.bob.vkvideodown;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="az.bob.vkvideo.permission.C2D_MESSAGE";
    }
}
