/*
 * Plays a checkpoint particle and sound for one player. Each effect runs only when both the global
 * effect settings and the run's course settings enable it. A configured name is resolved against
 * the server registries first as a namespaced key, then by a looser alias match. Names that
 * resolve to nothing, and particles that need extra data, are logged once per distinct value
 * through warnOnce and then skipped without further messages.
 */
package dev.bravatix.run;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.EffectSettings;
import dev.bravatix.course.CourseSettings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class CheckpointEffectService {
    private final ConfigManager configManager;
    private final Logger logger;
    /**
     * Holds the keys of warnings already logged, prefixed by kind so that a particle and a sound
     * with the same name each warn once.
     */
    private final Set<String> warnedValues = new HashSet<>();

    public CheckpointEffectService(ConfigManager configManager, Logger logger) {
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public void play(Player player, ActiveRun run) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(run, "run");

        // Settings come from the current snapshot on every call, so a config reload applies at the
        // next checkpoint without rebuilding this service.
        EffectSettings effects = configManager.snapshot().pluginConfig().checkpointEffects();
        CourseSettings courseSettings = run.course().settings();

        if (effects.particlesEnabled() && courseSettings.checkpointParticlesEnabled()) {
            Particle particle = resolveParticle(effects.particleType());
            // Only particles without extra data can be spawned here
            if (particle != null && particle.getDataType() == Void.class) {
                // The particles spawn 0.35 blocks above the player's feet, spread 0.25 on each
                // axis, with an extra value of 0.0; Player.spawnParticle shows them only to this
                // player.
                Location location = player.getLocation().add(0.0D, 0.35D, 0.0D);
                player.spawnParticle(particle, location, effects.particleCount(), 0.25D, 0.25D, 0.25D, 0.0D);
            } else if (particle != null) {
                warnOnce("particle-data:" + effects.particleType(), "Checkpoint particle requires unsupported data: " + effects.particleType());
            }
        }

        if (effects.soundEnabled() && courseSettings.checkpointSoundsEnabled()) {
            Sound sound = resolveSound(effects.soundType());
            if (sound != null) {
                // Player.playSound plays the sound at the player's own location, heard only by
                // that player.
                player.playSound(player.getLocation(), sound, effects.soundVolume(), effects.soundPitch());
            }
        }
    }

    /**
     * Example: "FLAME" becomes "minecraft:flame" and hits the direct lookup. On a miss, every
     * registry entry is scanned and the first one whose alias equals alias(value) is returned.
     */
    private Particle resolveParticle(String value) {
        NamespacedKey key = parseKey(value);
        Particle direct = key == null ? null : Registry.PARTICLE_TYPE.get(key);
        if (direct != null) {
            return direct;
        }

        String alias = alias(value);
        for (Particle candidate : Registry.PARTICLE_TYPE) {
            NamespacedKey candidateKey = Registry.PARTICLE_TYPE.getKey(candidate);
            if (candidateKey != null && alias(candidateKey.getKey()).equals(alias)) {
                return candidate;
            }
        }
        warnOnce("particle:" + value, "Unknown checkpoint particle: " + value);
        return null;
    }

    private Sound resolveSound(String value) {
        NamespacedKey key = parseKey(value);
        // Example: "entity-experience-orb-pickup" is a valid key but misses here. Its alias
        // "entity_experience_orb_pickup" then matches the alias of "entity.experience_orb.pickup"
        // in the scan below.
        Sound direct = key == null ? null : Registry.SOUND_EVENT.get(key);
        if (direct != null) {
            return direct;
        }

        String alias = alias(value);
        for (Sound candidate : Registry.SOUND_EVENT) {
            NamespacedKey candidateKey = Registry.SOUND_EVENT.getKey(candidate);
            if (candidateKey != null && alias(candidateKey.getKey()).equals(alias)) {
                return candidate;
            }
        }
        // Reached only when neither the direct lookup nor the alias scan matched.
        warnOnce("sound:" + value, "Unknown checkpoint sound: " + value);
        return null;
    }

    private void warnOnce(String key, String message) {
        if (warnedValues.add(key)) {
            logger.warning(message);
        }
    }

    /**
     * Trims, lowercases and adds the minecraft namespace when none is given.
     * NamespacedKey.fromString returns null for text that is not a valid key, and callers treat
     * that null as a miss. A null value throws here.
     */
    private static NamespacedKey parseKey(String value) {
        String normalized = Objects.requireNonNull(value, "value").trim().toLowerCase(Locale.ROOT);
        return NamespacedKey.fromString(normalized.contains(":") ? normalized : "minecraft:" + normalized);
    }

    // Drops the namespace and treats '.', '-' and '_' as the same separator
    private static String alias(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        int namespaceSeparator = normalized.indexOf(':');
        String path = namespaceSeparator >= 0 ? normalized.substring(namespaceSeparator + 1) : normalized;
        return path.replace('.', '_').replace('-', '_');
    }
}
