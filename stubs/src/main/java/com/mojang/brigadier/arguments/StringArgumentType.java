// Stand-in for Brigadier: a single word, or (for string()) a double-quoted text with \" and \\ escapes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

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
    if (quotable && reader.canRead() && reader.peek() == '"') {
      return readQuoted(reader);
    }
    String token = reader.readToken();
    if (token.isEmpty()) {
      throw new CommandSyntaxException("Expected a word", start);
    }
    if (token.indexOf('"') >= 0 || token.indexOf('\\') >= 0) {
      reader.setCursor(start);
      throw new CommandSyntaxException(quotable
        ? "Quotes and backslashes are only allowed inside a quoted string"
        : "Expected a single word without quotes or backslashes", start);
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
          throw new CommandSyntaxException("Invalid escape sequence '\\" + escaped
            + "' in quoted string", reader.getCursor() - 2);
        }
        text.append(escaped);
      } else {
        text.append(c);
      }
    }
    reader.setCursor(start);
    throw new CommandSyntaxException("Unclosed quoted string", start);
  }
}
