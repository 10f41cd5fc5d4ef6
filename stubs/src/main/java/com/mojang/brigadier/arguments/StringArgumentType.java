// Stand-in for Brigadier: a single word of A-Z, a-z, 0-9 and _ - . +, or (for string()) a double-quoted text with \" and \\ escapes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier also has greedyString(), which takes the rest of the input; there is no such factory
 * in this stub.
 */
public final class StringArgumentType implements ArgumentType<String> {
  private final boolean quotable;

  private StringArgumentType(boolean quotable) {
    this.quotable = quotable;
  }

  public static StringArgumentType word() {
    return new StringArgumentType(false);
  }

  public static StringArgumentType string() {
    return new StringArgumentType(true);
  }

  public static String getString(CommandContext<?> context, String name) {
    return context.getArgument(name, String.class);
  }

  @Override
  public String parse(StringReader reader) throws CommandSyntaxException {
    int start = reader.getCursor();
    // Only a double quote opens quoted text here, whereas Brigadier's string() also accepts text
    // in single quotes.
    if (quotable && reader.canRead() && reader.peek() == '"') {
      return readQuoted(reader);
    }
    String token = reader.readToken();
    if (token.isEmpty()) {
      throw new CommandSyntaxException("Expected a word", start);
    }
    for (int i = 0; i < token.length(); i++) {
      if (!StringReader.isAllowedInUnquotedString(token.charAt(i))) {
        reader.setCursor(start);
        throw new CommandSyntaxException("'" + token.charAt(i) + "' cannot stand in a bare word"
          + (quotable ? "; wrap the text in double quotes" : ""), start + i);
      }
    }
    return token;
  }

  private static String readQuoted(StringReader reader) throws CommandSyntaxException {
    int start = reader.getCursor();
    reader.skip();
    StringBuilder text = new StringBuilder();
    while (reader.canRead()) {
      char c = reader.read();
      if (c == '"') {
        return text.toString();
      }
      if (c == '\\') {
        if (!reader.canRead()) {
          break;
        }
        char escaped = reader.read();
        if (escaped != '"' && escaped != '\\') {
          throw new CommandSyntaxException("Only \\\" and \\\\ may follow a backslash, not \\" + escaped,
            reader.getCursor() - 2);
        }
        text.append(escaped);
      } else {
        text.append(c);
      }
    }
    reader.setCursor(start);
    throw new CommandSyntaxException("The closing double quote is missing", start);
  }
}
