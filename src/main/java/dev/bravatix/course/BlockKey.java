package dev.bravatix.course;

import java.util.Objects;
import java.util.UUID;

/**
 * One block of one world, keyed by the world's UUID so a renamed world keeps its triggers.
 */
public record BlockKey(UUID worldId, BlockPosition position) {
    public BlockKey {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(position, "position");
    }

    public static BlockKey of(WorldReference world, BlockPosition position) {
        return new BlockKey(Objects.requireNonNull(world, "world").uuid(), position);
    }
}
