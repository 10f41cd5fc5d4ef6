package dev.bravatix.hologram;

import java.util.UUID;

/** Narrow hologram boundary supporting every backend without leaking its API into core code. */
public interface HologramProvider extends AutoCloseable {
    /**
     * HologramManager compares this against "FancyHolograms" and "None" to decide how to fall
     * back.
     */
    String name();

    default String details() {
        return name();
    }

    void createOrUpdate(UUID courseId, HologramRender render);

    void remove(UUID courseId);

    @Override
    void close();
}
