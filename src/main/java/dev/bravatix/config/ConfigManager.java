/*
 * Loads config.yml and lang.yml from the plugin data folder into one immutable ConfigSnapshot and
 * publishes it through an AtomicReference, so readers see either the old complete snapshot or the
 * new one. initialize must run before snapshot() is used. It copies the bundled files if they are
 * absent, merges any keys that exist in the bundled defaults but not in the user files, then
 * parses. reload skips the copy and merge steps and only parses again. Parsing turns config.yml
 * into typed settings records whose constructors check ranges, reads the required language keys,
 * then test-parses every MiniMessage template.
 */
package dev.bravatix.config;

import dev.bravatix.course.FailBehavior;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    /**
     * Every key here must be present and non-blank in lang.yml, and parseLanguage stops at the
     * first one that is missing. Only these keys are copied into the bundle, so
     * LanguageBundle.message throws for any key outside this list.
     */
    private static final List<String> REQUIRED_MESSAGES = List.of(
            "prefix",
            "plugin.enabled",
            "plugin.disabled",
            "plugin.not-ready",
            "command.no-permission",
            "command.players-only",
            "command.reload-success",
            "command.reload-failed",
            "command.invalid-course-name",
            "command.invalid-setting-value",
            "command.course-exists",
            "command.course-not-found",
            "command.course-busy",
            "command.course-created",
            "command.course-deleted",
            "command.wrong-world",
            "command.pressure-plate-required",
            "command.trigger-conflict",
            "command.course-save-failed",
            "command.start-set",
            "command.finish-set",
            "command.checkpoint-added",
            "command.checkpoint-removed",
            "command.no-checkpoints",
            "command.leaderboard-created",
            "command.leaderboard-removed",
            "command.no-leaderboard",
            "command.setting-updated",
            "command.course-list-header",
            "command.course-list-entry",
            "command.course-list-empty",
            "command.course-info-header",
            "command.course-info-body",
            "command.stats-header",
            "command.stats-body",
            "command.hologram-status",
            "command.hologram-refresh-success",
            "command.hologram-refresh-failed",
            "run.course-incomplete",
            "run.started",
            "run.not-active",
            "run.restarted",
            "run.left",
            "run.checkpoint",
            "run.checkpoint-out-of-order",
            "run.finish-missing-checkpoints",
            "run.finished",
            "run.fail-ended",
            "run.fail-recovered",
            "run.teleport-failed",
            "run.world-changed",
            "run.ended-on-death",
            "run.course-changed",
            "run.integrity-ended",
            "run.integrity-start-blocked",
            "record.first",
            "record.improved",
            "record.course-record",
            "record.unchanged",
            "record.save-failed",
            "leaderboard.header",
            "leaderboard.entry",
            "leaderboard.empty",
            "leaderboard.query-failed",
            "integrity.staff-notification"
    );

    /**
     * Keys that must hold a non-empty list of strings rather than a single string.
     */
    private static final List<String> REQUIRED_MESSAGE_LISTS = List.of("command.help");

    private final JavaPlugin plugin;
    private final MiniMessage miniMessage;
    /**
     * Holds the last snapshot that parsed and validated, and stays null until initialize succeeds.
     * It is replaced whole, so a failed reload leaves the previous snapshot in place.
     */
    private final AtomicReference<ConfigSnapshot> current = new AtomicReference<>();

    public ConfigManager(final JavaPlugin plugin, final MiniMessage miniMessage) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
    }

    /**
     * The order matters: the files must exist before the merge can load them, and the merge must
     * finish before parsing so that new default keys are present. IllegalStateExceptions from the
     * file steps are not wrapped and propagate as they are.
     */
    public void initialize() throws ConfigValidationException {
        ensureDefaultsExist();
        mergeMissingDefaults("config.yml");
        mergeMissingDefaults("lang.yml");
        this.current.set(loadCandidate());
    }

    /**
     * Parses both files as they are on disk without copying or merging defaults. If loadCandidate
     * throws, set is never reached and the previous snapshot stays current.
     */
    public void reload() throws ConfigValidationException {
        this.current.set(loadCandidate());
    }

    /**
     * Throws until initialize has completed successfully at least once.
     */
    public ConfigSnapshot snapshot() {
        final ConfigSnapshot snapshot = this.current.get();
        if (snapshot == null) {
            throw new IllegalStateException("Configuration has not been initialized");
        }
        return snapshot;
    }

    private void ensureDefaultsExist() {
        // Only a failed attempt to create a folder that does not exist is fatal.
        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data directory: " + this.plugin.getDataFolder());
        }
        saveIfMissing("config.yml");
        saveIfMissing("lang.yml");
    }

    private void saveIfMissing(final String resourceName) {
        final File destination = new File(this.plugin.getDataFolder(), resourceName);
        // The bundled copy is written only when no regular file exists, and replace=false also
        // stops saveResource from overwriting, so user edits are kept.
        if (!destination.isFile()) {
            this.plugin.saveResource(resourceName, false);
        }
    }

    private void mergeMissingDefaults(final String resourceName) {
        final File destination = new File(this.plugin.getDataFolder(), resourceName);
        try (InputStream resource = this.plugin.getResource(resourceName)) {
            if (resource == null) {
                throw new IllegalStateException("Missing bundled resource: " + resourceName);
            }
            // load() throws on a broken file, so it is refused instead of read as empty and
            // overwritten with the defaults.
            final YamlConfiguration user = new YamlConfiguration();
            user.load(destination);
            final YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(resource, StandardCharsets.UTF_8)
            );
            // Only leaf paths are checked, because a section counts as present once any child
            // exists, which would hide missing children. The user configuration has no defaults
            // attached yet, so contains reflects only what is actually in the file. For example, a
            // file that lacks checkpoint.sound.pitch makes this true.
            final boolean hasMissingValues = defaults.getKeys(true).stream()
                    .filter(path -> !defaults.isConfigurationSection(path))
                    .anyMatch(path -> !user.contains(path));
            // When nothing is missing, the file is not saved again, so its layout and comments are
            // not rewritten.
            if (!hasMissingValues) {
                return;
            }
            // With copyDefaults on, save writes the default values for missing paths and keeps
            // every value the user already set. For example, an existing leaderboard.size of 25
            // survives while a missing leaderboard.hologram.see-through is written as its default.
            user.setDefaults(defaults);
            user.options().copyDefaults(true);
            user.save(destination);
        } catch (final IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not merge missing defaults into " + resourceName, exception);
        }
    }

    /**
     * Builds a candidate snapshot without touching current. Any RuntimeException thrown by
     * requireString, FailBehavior.parse, a record constructor or MiniMessage is wrapped into
     * ConfigValidationException with the same message. loadYaml already throws the checked type,
     * so its failures pass through unwrapped.
     */
    private ConfigSnapshot loadCandidate() throws ConfigValidationException {
        try {
            final YamlConfiguration config = loadYaml("config.yml");
            final YamlConfiguration language = loadYaml("lang.yml");
            final PluginConfig pluginConfig = parsePluginConfig(config);
            final LanguageBundle languageBundle = parseLanguage(language);
            validateMiniMessage(pluginConfig, languageBundle);
            return new ConfigSnapshot(pluginConfig, languageBundle);
        } catch (final RuntimeException exception) {
            throw new ConfigValidationException(exception.getMessage(), exception);
        }
    }

    /**
     * Any exception, such as a missing file or a YAML syntax error, becomes a
     * ConfigValidationException that names the file.
     */
    private YamlConfiguration loadYaml(final String fileName) throws ConfigValidationException {
        final File file = new File(this.plugin.getDataFolder(), fileName);
        final YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (final Exception exception) {
            throw new ConfigValidationException("Could not load " + fileName, exception);
        }
    }

    /**
     * Booleans and numbers fall back to the inline defaults when their path is absent. Strings go
     * through requireString and have no fallback. Range checks happen in the record constructors,
     * so for example leaderboard.size: 0 fails inside LeaderboardSettings and aborts the whole
     * load.
     */
    private PluginConfig parsePluginConfig(final YamlConfiguration yaml) {
        final EffectSettings checkpointEffects = new EffectSettings(
                yaml.getBoolean("checkpoint.particles.enabled", true),
                requireString(yaml, "checkpoint.particles.type"),
                yaml.getInt("checkpoint.particles.count", 8),
                yaml.getBoolean("checkpoint.sound.enabled", true),
                requireString(yaml, "checkpoint.sound.type"),
                (float) yaml.getDouble("checkpoint.sound.volume", 0.7D),
                (float) yaml.getDouble("checkpoint.sound.pitch", 1.5D)
        );
        final LeaderboardSettings leaderboard = new LeaderboardSettings(
                yaml.getInt("leaderboard.size", 10),
                yaml.getBoolean("leaderboard.hologram.enabled", true),
                requireString(yaml, "leaderboard.hologram.title"),
                requireString(yaml, "leaderboard.hologram.entry"),
                requireString(yaml, "leaderboard.hologram.empty"),
                yaml.getBoolean("leaderboard.hologram.text-shadow", true),
                yaml.getBoolean("leaderboard.hologram.see-through", false)
        );
        final HudSettings hud = new HudSettings(
                yaml.getBoolean("cosmetics.hud.enabled", true),
                yaml.getInt("cosmetics.hud.update-interval-ticks", 2),
                yaml.getBoolean("cosmetics.hud.clear-on-end", true),
                requireString(yaml, "cosmetics.hud.action-bar")
        );
        final CosmeticSettings cosmetics = new CosmeticSettings(
                hud,
                parseCue(yaml, "cosmetics.start"),
                parseCue(yaml, "cosmetics.finish"),
                parseCue(yaml, "cosmetics.fail")
        );
        final IntegritySettings integrity = new IntegritySettings(
                yaml.getBoolean("integrity.enabled", true),
                yaml.getBoolean("integrity.cancel-creative-or-spectator", true),
                yaml.getBoolean("integrity.cancel-flight", true),
                yaml.getBoolean("integrity.cancel-external-teleport", true),
                yaml.getBoolean("integrity.cancel-vehicle", true),
                yaml.getBoolean("integrity.cancel-elytra", true),
                yaml.getDouble("integrity.maximum-move-distance", 12.0D),
                yaml.getInt("integrity.movement-strikes", 2),
                yaml.getBoolean("integrity.notify-staff", true)
        );
        // The arguments are positional and must follow PluginConfig's component order; for
        // example, the two fail booleans are easy to swap without a compile error.
        return new PluginConfig(
                leaderboard,
                yaml.getDouble("fail.default-offset", 10.0D),
                yaml.getBoolean("fail.recovery-enabled", true),
                yaml.getBoolean("fail.reset-timer", false),
                FailBehavior.parse(requireString(yaml, "fail.behavior")),
                yaml.getBoolean("teleport.preserve-velocity", false),
                integrity,
                checkpointEffects,
                cosmetics,
                requireString(yaml, "formatting.time")
        );
    }

    /**
     * Reads the same sub-keys under each cue path, for example cosmetics.finish.sound.type. The
     * title strings default to empty, and validateCue parses them only when the title is enabled.
     */
    private CueSettings parseCue(final YamlConfiguration yaml, final String path) {
        return new CueSettings(
                yaml.getBoolean(path + ".enabled", true),
                yaml.getBoolean(path + ".sound.enabled", true),
                requireString(yaml, path + ".sound.type"),
                (float) yaml.getDouble(path + ".sound.volume", 0.8D),
                (float) yaml.getDouble(path + ".sound.pitch", 1.0D),
                yaml.getBoolean(path + ".particles.enabled", true),
                requireString(yaml, path + ".particles.type"),
                yaml.getInt(path + ".particles.count", 12),
                yaml.getBoolean(path + ".title.enabled", false),
                yaml.getString(path + ".title.title", ""),
                yaml.getString(path + ".title.subtitle", ""),
                yaml.getInt(path + ".title.fade-in", 5),
                yaml.getInt(path + ".title.stay", 25),
                yaml.getInt(path + ".title.fade-out", 10)
        );
    }

    /**
     * Only the listed keys are read, so extra keys in lang.yml are ignored and are not reachable
     * through the bundle.
     */
    private LanguageBundle parseLanguage(final YamlConfiguration yaml) {
        final Map<String, String> messages = new HashMap<>();
        for (final String key : REQUIRED_MESSAGES) {
            messages.put(key, requireString(yaml, key));
        }
        final Map<String, List<String>> messageLists = new HashMap<>();
        for (final String key : REQUIRED_MESSAGE_LISTS) {
            // getStringList returns an empty list for a missing path, so a missing key and an
            // empty list are rejected the same way.
            final List<String> values = yaml.getStringList(key);
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Missing or empty language list: " + key);
            }
            messageLists.put(key, values);
        }
        return new LanguageBundle(messages, messageLists);
    }

    /**
     * The deserialize results are discarded; each call only tests that the template parses. A
     * template that makes the parser throw fails the whole load before the snapshot can be
     * published.
     */
    private void validateMiniMessage(final PluginConfig pluginConfig, final LanguageBundle language) {
        this.miniMessage.deserialize(pluginConfig.leaderboard().hologramTitle());
        this.miniMessage.deserialize(pluginConfig.leaderboard().hologramEntry());
        this.miniMessage.deserialize(pluginConfig.leaderboard().hologramEmpty());
        this.miniMessage.deserialize(pluginConfig.cosmetics().hud().actionBarFormat());
        validateCue(pluginConfig.cosmetics().start());
        validateCue(pluginConfig.cosmetics().finish());
        validateCue(pluginConfig.cosmetics().fail());
        for (final String value : language.messages().values()) {
            this.miniMessage.deserialize(value);
        }
        for (final List<String> values : language.messageLists().values()) {
            for (final String value : values) {
                this.miniMessage.deserialize(value);
            }
        }
    }

    /**
     * Titles that are disabled are skipped, so their default empty title and subtitle strings are
     * never parsed.
     */
    private void validateCue(final CueSettings cue) {
        if (cue.titleEnabled()) {
            this.miniMessage.deserialize(cue.title());
            this.miniMessage.deserialize(cue.subtitle());
        }
    }

    /**
     * Whitespace-only values count as missing; for example, a value of "  " throws with the path
     * in the message.
     */
    private static String requireString(final YamlConfiguration yaml, final String path) {
        final String value = yaml.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing or blank configuration value: " + path);
        }
        return value;
    }
}
