package com.brivalio.vn.adapter;

import android.content.Context;

import com.brivalio.vn.model.Category;

import java.util.List;

/**
 * Channel category list adapter that highlights the category whose id is selected.
 */
public class CategoryAdapter extends CategoryListAdapter<Category> {

    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, categories);
    }

    @Override
    protected int getId(Category category) {
        return category.getId();
    }

    @Override
    protected String getTitle(Category category) {
        return category.getTitle();
    }
}
