/*
 * Plays a player's feedback for a run event: a sound at their position, a particle burst just
 * above them, and a title with a subtitle. Each call reads the cue's settings from the config
 * manager's current snapshot, so changed config applies from the next call onward. Sound and
 * particle names go through EffectResolver, and a null result skips that effect rather than
 * failing. The tag resolvers the caller passes fill placeholders in both the title and the
 * subtitle text.
 */
package dev.bravatix.run;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.CueSettings;

import java.time.Duration;
import java.util.Objects;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class RunCueService {
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;
    private final EffectResolver resolver;

    public enum Cue {
        START,
        FINISH,
        FAIL
    }

    public RunCueService(ConfigManager configManager, MiniMessage miniMessage, Logger logger) {
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
        resolver = new EffectResolver(Objects.requireNonNull(logger, "logger"));
    }

    public void play(Player player, Cue cue, TagResolver... resolvers) {
        Objects.requireNonNull(player, "player");
        // When the cue's master switch is off, nothing plays, even if its sound, particle or title
        // flags are on.
        CueSettings settings = settings(Objects.requireNonNull(cue, "cue"));
        if (!settings.enabled()) {
            return;
        }

        if (settings.soundEnabled()) {
            Sound sound = resolver.sound(settings.soundType());
            // A null sound means the resolver could not map the configured type, so the sound is
            // skipped without error.
            if (sound != null) {
                player.playSound(
                    player.getLocation(),
                    sound,
                    settings.soundVolume(),
                    settings.soundPitch()
                );
            }
        }

        if (settings.particlesEnabled()) {
            Particle particle = resolver.particle(settings.particleType());
            // Only particles that need no extra data can be spawned here.
            if (particle != null && Void.class.equals(particle.getDataType())) {
                // The burst is raised 0.4 blocks, spread 0.35 on each axis, with an extra value of
                // 0.01.
                Location location = player.getLocation().add(0.0D, 0.4D, 0.0D);
                player.spawnParticle(
                    particle,
                    location,
                    settings.particleCount(),
                    0.35D,
                    0.35D,
                    0.35D,
                    0.01D
                );
            } else if (particle != null) {
                // The key includes the particle type, so each distinct unusable type is warned
                // about once, not on every cue.
                resolver.warnOnce(
                    "particle-data:" + settings.particleType(),
                    "Configured cue particle requires unsupported data: " + settings.particleType()
                );
            }
        }

        if (settings.titleEnabled()) {
            // Tick settings become Durations, so fade-in 10, stay 70 and fade-out 20 give 500 ms,
            // 3.5 s and 1 s.
            Title.Times times = Title.Times.times(
                ticks(settings.fadeInTicks()),
                ticks(settings.stayTicks()),
                ticks(settings.fadeOutTicks())
            );
            player.showTitle(Title.title(
                miniMessage.deserialize(settings.title(), resolvers),
                miniMessage.deserialize(settings.subtitle(), resolvers),
                times
            ));
        }
    }

    private CueSettings settings(Cue cue) {
        // The switch covers every Cue constant, and the snapshot is fetched again on each call.
        return switch (cue) {
            case START -> configManager.snapshot().pluginConfig().cosmetics().start();
            case FINISH -> configManager.snapshot().pluginConfig().cosmetics().finish();
            case FAIL -> configManager.snapshot().pluginConfig().cosmetics().fail();
        };
    }

    // One server tick lasts 50 ms.
    private static Duration ticks(int ticks) {
        // The 50L makes the multiplication long, so a large tick count cannot overflow int.
        return Duration.ofMillis(ticks * 50L);
    }
}
