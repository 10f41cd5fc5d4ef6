/*
 * Declares asynchronous access to one player's record on one course: fetch it, or save it only
 * when better, reporting the outcome as a RecordUpdateResult.
 */
package dev.bravatix.database.repository;

import dev.bravatix.record.PlayerRecord;
import dev.bravatix.record.RecordUpdateResult;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface RecordRepository {

    CompletableFuture<Optional<PlayerRecord>> find(
            UUID courseId,
            UUID playerId
    );

    CompletableFuture<RecordUpdateResult> saveIfBetter(
            PlayerRecord record
    );
}
