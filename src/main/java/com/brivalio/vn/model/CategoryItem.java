/*
 * Holds an id, a title and an icon resource id. The title and icon can change after construction,
 * while the id stays fixed.
 */
package com.brivalio.vn.model;

public class CategoryItem {

    private int id;
    private String title;
    /**
     * A drawable resource id, or -1 for no icon in CategoryListAdapter rows.
     */
    private int icon;

    public CategoryItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
