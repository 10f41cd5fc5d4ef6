/*
 * Passes hologram admin commands to the hologram manager and reports the outcome to the sender.
 * Status prints the manager's provider, adapter, configured leaderboard count, rendered hologram
 * count and last failure text. Refreshing all, refreshing one course and rebuilding the provider
 * all send the same success message. Only the single-course refresh can report failure, when the
 * manager returns false, and it then returns 0. None of these methods checks a readiness flag.
 */
package dev.bravatix.command;

import com.mojang.brigadier.Command;

import dev.bravatix.hologram.HologramManager;
import dev.bravatix.hologram.HologramStatus;
import dev.bravatix.presentation.MessageService;

import java.util.Objects;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;

/** Implements hologram status, refresh and rebuild commands. */
public final class HologramCommandHandler {

  private final HologramManager holograms;
  private final MessageService messages;

  public HologramCommandHandler(HologramManager holograms, MessageService messages) {
    this.holograms = Objects.requireNonNull(holograms, "holograms");
    this.messages = Objects.requireNonNull(messages, "messages");
  }

  public int status(CommandSender sender) {
    HologramStatus status = holograms.status();
    messages.send(
        sender,
        "command.hologram-status",
        Placeholder.unparsed("provider", status.provider()),
        Placeholder.unparsed("adapter", status.adapter()),
        Placeholder.unparsed("configured", Integer.toString(status.configuredLeaderboards())),
        Placeholder.unparsed("rendered", Integer.toString(status.renderedHolograms())),
        Placeholder.unparsed("failure", status.lastFailure()));
    return Command.SINGLE_SUCCESS;
  }

  public int refreshAll(CommandSender sender) {
    holograms.refreshAll();
    messages.send(sender, "command.hologram-refresh-success");
    return Command.SINGLE_SUCCESS;
  }

  public int refresh(CommandSender sender, String courseName) {
    // The course name goes to the manager unchanged; any lookup or matching happens there.
    if (!holograms.refresh(courseName)) {
      messages.send(sender, "command.hologram-refresh-failed");
      return 0;
    }
    messages.send(sender, "command.hologram-refresh-success");
    return Command.SINGLE_SUCCESS;
  }

  public int rebuild(CommandSender sender) {
    // There is no result to check, so success is reported once the call returns without throwing.
    holograms.rebuildProvider();
    messages.send(sender, "command.hologram-refresh-success");
    return Command.SINGLE_SUCCESS;
  }
}
