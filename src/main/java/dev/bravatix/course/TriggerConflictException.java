/*
 * Reports two course triggers claiming the same block, keeping the block key plus the
 * already-registered and the newly added reference. Extending IllegalArgumentException lets
 * generic argument handlers still catch it.
 */
package dev.bravatix.course;

import java.util.Objects;

public final class TriggerConflictException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so Java serialization skips these fields and a deserialized instance holds null.
     */
    private final transient BlockKey block;
    private final transient TriggerReference existing;
    private final transient TriggerReference conflicting;

    public TriggerConflictException(BlockKey block, TriggerReference existing, TriggerReference conflicting) {
        super("Trigger block is already registered by another course action");
        this.block = Objects.requireNonNull(block, "block");
        this.existing = Objects.requireNonNull(existing, "existing");
        this.conflicting = Objects.requireNonNull(conflicting, "conflicting");
    }

    public BlockKey block() {
        return block;
    }

    public TriggerReference existing() {
        return existing;
    }

    public TriggerReference conflicting() {
        return conflicting;
    }
}
