// Stand-in for Brigadier: the source and parsed arguments handed to a command.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
  private final S source;
  private final Map<String, Object> arguments;

  /**
   * Holds only the source and parsed values; Brigadier's context also carries the input, its
   * range, the parsed nodes and any child context.
   */
  public CommandContext(S source, Map<String, Object> arguments) {
    this.source = source;
    this.arguments = Map.copyOf(arguments);
  }

  public S getSource() {
    return source;
  }

  @SuppressWarnings("unchecked")
  public <V> V getArgument(String name, Class<V> type) {
    Object value = arguments.get(name);
    if (value == null) {
      throw new IllegalArgumentException("This command has no argument called " + name);
    }
    Class<?> boxed = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
    if (!boxed.isInstance(value)) {
      throw new IllegalArgumentException("Argument '" + name + "' is a "
        + value.getClass().getSimpleName() + ", not a " + type.getSimpleName());
    }
    return (V) value;
  }
}
