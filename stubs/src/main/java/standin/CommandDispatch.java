// Stand-in for Paper's command handling: runs typed command lines and Tab completion through registered Brigadier trees.
package standin;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class CommandDispatch {
  /** Command labels (names and aliases, lower case) to their root nodes. */
  private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new LinkedHashMap<>();

  /** A parse outcome: the deepest node reached, the arguments so far, and an error if any. */
  private record Parse(CommandNode<CommandSourceStack> node, Map<String, Object> arguments,
                       int cursor, String error, boolean argumentError) {
  }

  public void register(LiteralCommandNode<CommandSourceStack> node, String description,
                       Collection<String> aliases) {
    List<String> labels = new ArrayList<>();
    labels.add(node.getName());
    labels.addAll(aliases);
    for (String label : labels) {
      // Only bare labels are registered; Paper also registers each command under its plugin
      // namespace, as namespace:label.
      roots.put(label.toLowerCase(Locale.ROOT), node);
    }
  }

  /**
   * Runs a command line typed without the leading slash. Problems with the input are reported to
   * the sender and give 0; otherwise the command's own result is returned.
   */
  public int execute(CommandSender sender, String line) {
    String input = withoutSlash(line).stripTrailing();
    CommandSourceStack source = new CommandSourceStack(sender);
    int labelEnd = tokenEnd(input, 0);
    String label = input.substring(0, labelEnd);
    LiteralCommandNode<CommandSourceStack> root = roots.get(label.toLowerCase(Locale.ROOT));
    if (root == null || !root.canUse(source)) {
      return fail(sender, "Unknown command: " + label);
    }
    Parse parse = parse(root, source, input, labelEnd, new LinkedHashMap<>());
    if (parse.error() != null) {
      return fail(sender, parse.error() + " (after \"" + input.substring(0, parse.cursor()).strip() + "\")");
    }
    if (parse.node().getCommand() == null) {
      return fail(sender, "More input is needed after: " + input);
    }
    try {
      return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    } catch (CommandSyntaxException exception) {
      return fail(sender, exception.getMessage());
    }
  }

  /**
   * Tab completions for the last token of a partly typed line (an empty token after a trailing
   * space). Each entry is the full text that would replace that token.
   */
  public List<String> suggest(CommandSender sender, String partialLine) {
    String input = withoutSlash(partialLine);
    CommandSourceStack source = new CommandSourceStack(sender);
    int labelEnd = tokenEnd(input, 0);
    Set<String> result = new LinkedHashSet<>();
    if (labelEnd >= input.length()) {
      String prefix = input.toLowerCase(Locale.ROOT);
      roots.forEach((label, node) -> {
        if (label.startsWith(prefix) && node.canUse(source)) {
          result.add(label);
        }
      });
      return List.copyOf(result);
    }
    LiteralCommandNode<CommandSourceStack> root =
      roots.get(input.substring(0, labelEnd).toLowerCase(Locale.ROOT));
    if (root != null && root.canUse(source)) {
      collect(root, source, input, labelEnd, new LinkedHashMap<>(), result);
    }
    return List.copyOf(result);
  }

  private Parse parse(CommandNode<CommandSourceStack> node, CommandSourceStack source, String input,
                      int cursor, Map<String, Object> arguments) {
    int next = skipSpaces(input, cursor);
    if (next >= input.length()) {
      return new Parse(node, arguments, cursor, null, false);
    }
    if (next == cursor) {
      return new Parse(node, arguments, cursor, "Expected a space after the argument", true);
    }
    Parse best = null;
    // Redirects are not followed here, unlike Brigadier's dispatcher, so input continues only
    // through this node's own children.
    for (CommandNode<CommandSourceStack> child : node.getChildren()) {
      if (!child.canUse(source)) {
        continue;
      }
      Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
      StringReader reader = new StringReader(input);
      reader.setCursor(next);
      Parse result;
      try {
        child.parse(reader, childArguments);
        result = parse(child, source, input, reader.getCursor(), childArguments);
      } catch (CommandSyntaxException exception) {
        int at = exception.getCursor();
        String message = child instanceof ArgumentCommandNode<?, ?>
          ? "Invalid value for <" + child.getName() + ">: " + exception.getMessage()
          : exception.getMessage();
        result = new Parse(node, arguments, at, message, child instanceof ArgumentCommandNode<?, ?>);
      }
      if (result.error() == null) {
        return result;
      }
      if (best == null || result.cursor() > best.cursor()
          || (result.cursor() == best.cursor() && result.argumentError() && !best.argumentError())) {
        best = result;
      }
    }
    if (best == null) {
      return new Parse(node, arguments, next, "Unexpected extra input '" + input.substring(next)
        + "'", false);
    }
    return best;
  }

  private void collect(CommandNode<CommandSourceStack> node, CommandSourceStack source, String input,
                       int cursor, Map<String, Object> arguments, Set<String> result) {
    int next = skipSpaces(input, cursor);
    if (next == cursor) {
      return;
    }
    String remaining = input.substring(next);
    for (CommandNode<CommandSourceStack> child : node.getChildren()) {
      if (!child.canUse(source)) {
        continue;
      }
      Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
      StringReader reader = new StringReader(input);
      reader.setCursor(next);
      boolean parsed;
      try {
        child.parse(reader, childArguments);
        parsed = true;
      } catch (CommandSyntaxException exception) {
        parsed = false;
      }
      if (parsed && reader.canRead()) {
        collect(child, source, input, reader.getCursor(), childArguments, result);
        continue;
      }
      // This child's token is the one being typed, unless an unquoted token failed and more
      // input follows it.
      if (!parsed && remaining.indexOf(' ') >= 0 && !remaining.startsWith("\"")) {
        continue;
      }
      try {
        result.addAll(child.listSuggestions(new CommandContext<>(source, arguments),
          new SuggestionsBuilder(input, next)).join().getList());
      } catch (CommandSyntaxException exception) {
        // A provider that cannot suggest here simply adds nothing.
      }
    }
  }

  private static int fail(CommandSender sender, String message) {
    sender.sendMessage(Component.text(message));
    return 0;
  }

  private static String withoutSlash(String line) {
    String input = line.stripLeading();
    return input.startsWith("/") ? input.substring(1) : input;
  }

  private static int tokenEnd(String input, int from) {
    int index = input.indexOf(' ', from);
    return index < 0 ? input.length() : index;
  }

  private static int skipSpaces(String input, int from) {
    int index = from;
    while (index < input.length() && input.charAt(index) == ' ') {
      index++;
    }
    return index;
  }
}
