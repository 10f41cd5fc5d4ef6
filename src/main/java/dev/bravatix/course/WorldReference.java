package dev.bravatix.course;

import java.util.Objects;
import java.util.UUID;

/**
 * A world by UUID, with its name kept for lookups when the UUID is not loaded.
 */
public record WorldReference(UUID uuid, String name) {
    public WorldReference {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(name, "name");
    }
}
