/*
 * Maps a CategoryItem's id, title and icon onto CategoryListAdapter's hooks, so an item with icon
 * -1 shows no image.
 */
package com.brivalio.vn.adapter;

import android.content.Context;

import com.brivalio.vn.model.CategoryItem;

import java.util.List;

/**
 * Film category list that highlights the category with the selected id. An icon of -1 shows none.
 */
public class FilmCategoryAdapter extends CategoryListAdapter<CategoryItem> {

    public FilmCategoryAdapter(Context context, List<? extends CategoryItem> categories) {
        super(context, categories);
    }

    /**
     * Same as setSelectedId; the rows show the change only after they are redrawn.
     */
    public void setSelectedCategoryId(int selectedCategoryId) {
        setSelectedId(selectedCategoryId);
    }

    @Override
    protected int getId(CategoryItem category) {
        return category.getId();
    }

    @Override
    protected String getTitle(CategoryItem category) {
        return category.getTitle();
    }

    /**
     * Used as a drawable resource id unless it is -1.
     */
    @Override
    protected int getIcon(CategoryItem category) {
        return category.getIcon();
    }
}
