/*
 * Resolves configured particle and sound names to registry entries. It first tries the exact
 * namespaced key, then a match that ignores the namespace and treats '.', '-' and '_' as the same.
 * Unresolved names yield null and are logged once per distinct value. warnOnce is package-visible,
 * so callers can report other problems once through the same set.
 */
package dev.bravatix.run;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;

final class EffectResolver {
    private final Logger logger;
    /**
     * Keys of warnings already logged, prefixed with "particle:" or "sound:" so that the same name
     * warns once per kind.
     */
    private final Set<String> warnedValues = new HashSet<>();

    EffectResolver(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Example: "FLAME" becomes "minecraft:flame" and resolves directly. On a miss, the whole
     * registry is scanned for the first entry with an equal alias; if none matches, a warning is
     * logged and null is returned.
     */
    Particle particle(String value) {
        NamespacedKey key = parseKey(value);
        Particle direct = key == null ? null : Registry.PARTICLE_TYPE.get(key);
        if (direct != null) {
            return direct;
        }

        String expected = alias(value);
        for (Particle candidate : Registry.PARTICLE_TYPE) {
            NamespacedKey candidateKey = Registry.PARTICLE_TYPE.getKey(candidate);
            if (candidateKey != null && alias(candidateKey.getKey()).equals(expected)) {
                return candidate;
            }
        }

        warnOnce("particle:" + value, "Unknown configured particle: " + value);
        return null;
    }

    /**
     * Works the same way as particle, but searches the sound registry.
     */
    Sound sound(String value) {
        NamespacedKey key = parseKey(value);
        Sound direct = key == null ? null : Registry.SOUND_EVENT.get(key);
        if (direct != null) {
            return direct;
        }

        String expected = alias(value);
        for (Sound candidate : Registry.SOUND_EVENT) {
            NamespacedKey candidateKey = Registry.SOUND_EVENT.getKey(candidate);
            if (candidateKey != null && alias(candidateKey.getKey()).equals(expected)) {
                return candidate;
            }
        }

        warnOnce("sound:" + value, "Unknown configured sound: " + value);
        return null;
    }

    void warnOnce(String key, String message) {
        if (warnedValues.add(key)) {
            logger.warning(message);
        }
    }

    /**
     * A null return for text that is not a valid key sends the caller on to the alias scan.
     */
    private static NamespacedKey parseKey(String value) {
        String normalized = Objects.requireNonNull(value, "value").trim().toLowerCase(Locale.ROOT);
        return NamespacedKey.fromString(normalized.contains(":") ? normalized : "minecraft:" + normalized);
    }

    // Drops the namespace and treats '.', '-' and '_' as the same separator
    private static String alias(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        return path.replace('.', '_').replace('-', '_');
    }
}
