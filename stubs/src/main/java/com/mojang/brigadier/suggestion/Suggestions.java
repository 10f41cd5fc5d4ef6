// Stand-in for Brigadier: the finished list of suggestion texts for one token.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
  private final List<String> list;

  public Suggestions(List<String> list) {
    this.list = List.copyOf(list);
  }

  public List<String> getList() {
    return list;
  }
}
