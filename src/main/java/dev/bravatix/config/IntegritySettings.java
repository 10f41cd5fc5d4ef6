/*
 * Holds the run-integrity switches and movement limits. Only the two numeric limits are checked;
 * the boolean switches take any value.
 */
package dev.bravatix.config;

public record IntegritySettings(
        boolean enabled,
        boolean cancelCreativeOrSpectator,
        boolean cancelFlight,
        boolean cancelExternalTeleport,
        boolean cancelVehicle,
        boolean cancelElytra,
        double maximumMoveDistance,
        int movementStrikes,
        boolean notifyStaff
) {

    /**
     * Both ranges are inclusive: a move distance of 2.0 or 128.0 passes, while 1.5 or NaN throws.
     * The strike count runs from 1 to 10, so the default of 2 passes.
     */
    public IntegritySettings {
        if (!Double.isFinite(maximumMoveDistance)
                || maximumMoveDistance < 2.0D
                || maximumMoveDistance > 128.0D) {
            throw new IllegalArgumentException(
                    "maximumMoveDistance must be between 2 and 128");
        }
        if (movementStrikes < 1 || movementStrikes > 10) {
            throw new IllegalArgumentException(
                    "movementStrikes must be between 1 and 10");
        }
    }
}
