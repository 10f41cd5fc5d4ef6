// Stand-in for Brigadier: a plain decimal number such as 12, -3.5 or .25.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

public final class DoubleArgumentType implements ArgumentType<Double> {
  private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

  private DoubleArgumentType() {
  }

  /**
   * Only the unbounded form exists here; Brigadier also offers doubleArg(min) and doubleArg(min,
   * max), which reject values out of range.
   */
  public static DoubleArgumentType doubleArg() {
    return new DoubleArgumentType();
  }

  public static double getDouble(CommandContext<?> context, String name) {
    return context.getArgument(name, Double.class);
  }

  @Override
  public Double parse(StringReader reader) throws CommandSyntaxException {
    int start = reader.getCursor();
    String token = reader.readToken();
    if (token.isEmpty()) {
      throw new CommandSyntaxException("Expected a number", start);
    }
    if (!NUMBER.matcher(token).matches()) {
      reader.setCursor(start);
      throw new CommandSyntaxException("'" + token + "' is not a number", start);
    }
    return Double.parseDouble(token);
  }
}
