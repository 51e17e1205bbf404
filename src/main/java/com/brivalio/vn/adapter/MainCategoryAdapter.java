/*
 * Binds the home screen's Category3 tiles to item_main_category, with the icon as a drawable
 * resource id and the title as text. getItemId returns the category's own id rather than the
 * position, so item click callbacks receive that id.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.Category3;

import java.util.List;

/**
 * The home screen's tiles: each category's icon and title.
 */
public class MainCategoryAdapter extends BaseAdapter {

    private Context context;
    private List<Category3> categories;

    public MainCategoryAdapter(Context context, List<Category3> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem, getItemId and getView need the list to be non-null; only getCount allows null.
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return categories.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_main_category, viewGroup, false);
        }
        Category3 category = categories.get(i);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(category.getIcon());
        ((TextView) view.findViewById(R.id.text)).setText(category.getTitle());
        return view;
    }
}
