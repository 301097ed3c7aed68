// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions: holds only what this project calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the text after a builder's start. */
public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }
}
