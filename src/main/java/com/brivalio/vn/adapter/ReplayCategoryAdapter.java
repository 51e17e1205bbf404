package com.brivalio.vn.adapter;

import android.content.Context;

import com.brivalio.vn.model.ReplayCategory;

import java.util.List;

/**
 * Replay category list adapter that highlights the category whose id is selected.
 */
public class ReplayCategoryAdapter extends CategoryListAdapter<ReplayCategory> {

    public ReplayCategoryAdapter(Context context, List<ReplayCategory> categories) {
        super(context, categories);
    }

    @Override
    protected int getId(ReplayCategory category) {
        return category.getIndex();
    }

    @Override
    protected String getTitle(ReplayCategory category) {
        return category.getName();
    }
}
