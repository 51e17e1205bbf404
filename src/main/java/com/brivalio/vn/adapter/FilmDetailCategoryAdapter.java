package com.brivalio.vn.adapter;

import android.content.Context;

import com.brivalio.vn.model.CategoryItem;

import java.util.List;

/**
 * Film detail menu (play, favourite, info, related) that highlights the item with the selected id.
 */
public class FilmDetailCategoryAdapter extends FilmCategoryAdapter {

    public FilmDetailCategoryAdapter(Context context, List<CategoryItem> categories) {
        super(context, categories);
    }
}
