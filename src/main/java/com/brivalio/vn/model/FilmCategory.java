package com.brivalio.vn.model;

public class FilmCategory extends CategoryItem {

    public FilmCategory(int id, String title, int icon) {
        super(id, title, icon);
    }
}
