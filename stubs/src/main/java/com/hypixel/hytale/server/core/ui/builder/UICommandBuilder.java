// Stand-in for the Hytale server's page command builder (not the real server): records what a page builds.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {

    private final List<String> documents = new ArrayList<>();
    private final List<String> selectors = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();

    public void append(String document) {
        documents.add(document);
        lines.add("append " + document);
    }

    public void append(String selector, String document) {
        documents.add(document);
        selectors.add(selector);
        lines.add("append " + document + " to " + selector);
    }

    public void set(String selector, Object value) {
        selectors.add(selector);
        lines.add("set " + selector + " = " + value);
    }

    public void clear(String selector) {
        selectors.add(selector);
        lines.add("clear " + selector);
    }

    public List<String> getDocuments() {
        return documents;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public List<String> getLines() {
        return lines;
    }
}
