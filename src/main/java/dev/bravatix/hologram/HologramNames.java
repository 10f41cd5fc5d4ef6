package dev.bravatix.hologram;

import java.util.UUID;

final class HologramNames {
    private HologramNames() {
    }

    /**
     * Dashes are stripped, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
     * "bravatix_123e4567e89b12d3a456426614174000".
     */
    static String forCourse(UUID courseId) {
        return "bravatix_" + courseId.toString().replace("-", "");
    }
}
