/*
 * Renders player-facing messages from language keys in the current config snapshot and sends them
 * to a command sender. The text is parsed as MiniMessage with the caller's resolvers plus a shared
 * <prefix> placeholder. render and renderList build the components, and send and sendList deliver
 * them either as one message or as one message per list line. Every call reads a fresh snapshot,
 * so reloaded language text is used right away.
 */
package dev.bravatix.presentation;

import dev.bravatix.config.ConfigManager;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

public final class MessageService
{
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;

    public MessageService(
            final ConfigManager configManager,
            final MiniMessage miniMessage
    )
    {
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
    }

    public void send(
            final CommandSender audience,
            final String key,
            final TagResolver... resolvers
    )
    {
        audience.sendMessage(this.render(key, resolvers));
    }

    public void sendList(
            final CommandSender audience,
            final String key,
            final TagResolver... resolvers
    )
    {
        // Each line of the list is sent as its own message, in list order.
        for (final Component line : this.renderList(key, resolvers))
        {
            audience.sendMessage(line);
        }
    }

    public Component render(
            final String key,
            final TagResolver... resolvers
    )
    {
        // Message text and prefix come from separate snapshot calls, one here and one inside
        // combinedResolvers.
        final String input = this.configManager.snapshot().language().message(key);

        return this.miniMessage.deserialize(input, this.combinedResolvers(resolvers));
    }

    public List<Component> renderList(
            final String key,
            final TagResolver... resolvers
    )
    {
        // The resolver is built once and reused for every line, so the prefix is looked up only
        // once per list.
        final TagResolver combined = this.combinedResolvers(resolvers);

        return this.configManager.snapshot().language()
                .messageList(key)
                .stream()
                .map(line -> this.miniMessage.deserialize(line, combined))
                .toList();
    }

    private TagResolver combinedResolvers(
            final TagResolver... resolvers
    )
    {
        // The prefix is itself a language message, and it is inserted with Placeholder.parsed so
        // that its own MiniMessage tags are rendered.
        final String prefix = this.configManager.snapshot().language().message("prefix");

        // Callers add their own tags alongside <prefix> and never need to pass the prefix
        // themselves.
        return TagResolver.builder()
                .resolver(Placeholder.parsed("prefix", prefix))
                .resolvers(resolvers)
                .build();
    }
}
