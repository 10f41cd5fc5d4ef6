package dev.bravatix.course;

import java.util.Objects;

/**
 * A trigger block and the position a player is returned to for it.
 */
public record TriggerPoint(BlockPosition trigger, Position returnPosition) {
    public TriggerPoint {
        Objects.requireNonNull(trigger, "trigger");
        Objects.requireNonNull(returnPosition, "returnPosition");
    }
}
