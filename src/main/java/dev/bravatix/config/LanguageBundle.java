/*
 * Stores the language strings and string lists as immutable maps and looks them up by key, failing
 * loudly on unknown keys.
 */
package dev.bravatix.config;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public record LanguageBundle(
        Map<String, String> messages,
        Map<String, List<String>> messageLists
) {

    /**
     * Copies both maps and every inner list, so later changes to the caller's collections never
     * reach the bundle. Map.copyOf, toUnmodifiableMap and List.copyOf throw on null keys or
     * values.
     */
    public LanguageBundle {
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(messageLists, "messageLists");
        messages = Map.copyOf(messages);
        messageLists = messageLists.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue())
                ));
    }

    /**
     * An unknown key throws instead of returning null, so a mistyped key fails at the call site.
     */
    public String message(final String key) {
        final String value = this.messages.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Unknown language key: " + key);
        }
        return value;
    }

    public List<String> messageList(final String key) {
        final List<String> value = this.messageLists.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Unknown language list key: " + key);
        }
        return value;
    }
}
