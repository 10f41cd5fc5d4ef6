/*
 * Outcome of saving a time: whether it improved the stored best, the previous best if there was
 * one, and the record that is now stored.
 */
package dev.bravatix.record;

import java.util.Objects;
import java.util.OptionalLong;

public record RecordUpdateResult(
        boolean improved,
        OptionalLong previousBestMillis,
        PlayerRecord storedRecord
)
{
    public RecordUpdateResult
    {
        previousBestMillis = Objects.requireNonNull(previousBestMillis, "previousBestMillis");
        Objects.requireNonNull(storedRecord, "storedRecord");
    }
}
