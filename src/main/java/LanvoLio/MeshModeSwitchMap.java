package LanvoLio;

import com.jme3.scene.Mesh;

/**
 * Maps mesh modes to switch case numbers.
 */

final class MeshModeSwitchMap {

    static final int[] CASE_BY_MODE = new int[ Mesh.Mode.values().length];

    static {

        // A NoSuchFieldError skips only that one entry.
        try {

            CASE_BY_MODE[ Mesh.Mode.Triangles.ordinal()] = 1;
        } catch ( NoSuchFieldError e) {
        }

        try {

            CASE_BY_MODE[ Mesh.Mode.Lines.ordinal()] = 2;
        } catch ( NoSuchFieldError e) {
        }

        try {

            CASE_BY_MODE[ Mesh.Mode.Points.ordinal()] = 3;
        } catch ( NoSuchFieldError e) {
        }
    }
}
