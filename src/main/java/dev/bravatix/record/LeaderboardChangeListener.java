/*
 * Callback that receives a course id together with its newly cached top entries.
 */
package dev.bravatix.record;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface LeaderboardChangeListener
{
    void leaderboardChanged(
            UUID courseId,
            List<LeaderboardEntry> entries
    );
}
