/*
 * Reasons a run can be cancelled, each with a hyphenated key that IntegrityManager puts into the
 * staff notification's reason placeholder.
 */
package dev.bravatix.integrity;

public enum IntegrityReason {
    CREATIVE_MODE("creative-mode"),
    SPECTATOR_MODE("spectator-mode"),
    FLIGHT("flight"),
    EXTERNAL_TELEPORT("external-teleport"),
    VEHICLE("vehicle"),
    ELYTRA("elytra"),
    IMPOSSIBLE_MOVEMENT("impossible-movement");

    private final String key;

    IntegrityReason(final String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
