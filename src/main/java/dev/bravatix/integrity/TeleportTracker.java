package dev.bravatix.integrity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Marks teleports made by the plugin itself so they can be told apart from external ones. */
public final class TeleportTracker {
    private final Set<UUID> internalTeleports = ConcurrentHashMap.newKeySet();

    /**
     * Marking twice before a consume still excuses only one teleport.
     */
    public void markInternal(UUID playerId) {
        internalTeleports.add(playerId);
    }

    /**
     * Checking removes the mark, so each mark excuses exactly one teleport.
     */
    public boolean consumeInternal(UUID playerId) {
        return internalTeleports.remove(playerId);
    }

    public void clear(UUID playerId) {
        internalTeleports.remove(playerId);
    }
}
