/*
 * A channel category that cannot change after construction. Only its id and title can be read;
 * CategoryAdapter uses them for highlighting and for the row text.
 */
package com.brivalio.vn.model;

public class Category {

    private int id;
    private String title;
    private String image;
    private String description;

    public Category(int id, String title, String image, String description) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
