// Stand-in for Brigadier: the finished list of suggestion texts for one token.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
  private final int start;
  private final List<String> list;

  public Suggestions(int start, List<String> list) {
    this.start = start;
    this.list = List.copyOf(list);
  }

  /** Position in the input where the suggested text replaces what was typed. */
  public int getStart() {
    return start;
  }

  public List<String> getList() {
    return list;
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }
}
