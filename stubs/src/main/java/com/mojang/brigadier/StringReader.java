// Stand-in for Brigadier: a cursor over the typed command line, used by argument parsers.
package com.mojang.brigadier;

public final class StringReader {
  private final String string;
  private int cursor;

  public StringReader(String string) {
    this.string = string;
  }

  public int getCursor() {
    return cursor;
  }

  public void setCursor(int cursor) {
    this.cursor = cursor;
  }

  public boolean canRead() {
    return cursor < string.length();
  }

  public char peek() {
    return string.charAt(cursor);
  }

  public char read() {
    return string.charAt(cursor++);
  }

  public void skip() {
    cursor++;
  }

  /** Letters A-Z and a-z, digits, and _ - . + may stand outside quotes. */
  public static boolean isAllowedInUnquotedString(char c) {
    return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
  }

  /** Reads up to the next space (or the end) and leaves the cursor on that space. */
  public String readToken() {
    int start = cursor;
    while (canRead() && peek() != ' ') {
      cursor++;
    }
    return string.substring(start, cursor);
  }
}
