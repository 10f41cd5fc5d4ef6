// Stand-in for Brigadier: a parse or command failure, with the input position it refers to.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
  private final int cursor;

  public CommandSyntaxException(String message, int cursor) {
    super(message);
    this.cursor = cursor;
  }

  /** Position in the input where the problem starts. */
  public int getCursor() {
    return cursor;
  }
}
