/*
 * Immutable category record loaded from the store, with a parent id that links subcategories to
 * their parent.
 */
package com.solrora.webstore;

public class Category {

    private final int id;
    private final String name;
    private final String displayName;
    /**
     * Zero marks a top-level category; CategoryManager filters on this value.
     */
    private final int parentId;
    private final boolean hide;

    public Category(int id, String name, String displayName, int parentId, boolean hide) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.parentId = parentId;
        this.hide = hide;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean isHide() {
        return hide;
    }

    @Override
    public String toString() {
        // Shows the display name plus the id, e.g. "Hats (id=3)".
        return displayName + " (id=" + id + ")";
    }
}
