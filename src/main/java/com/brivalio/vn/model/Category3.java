/*
 * A CategoryItem with nothing added, used for the home screen tiles.
 */
package com.brivalio.vn.model;

public class Category3 extends CategoryItem {

    public Category3(int id, String title, int icon) {
        super(id, title, icon);
    }
}
