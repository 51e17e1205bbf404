package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.Category;

import java.util.List;

/**
 * Channel category list adapter that highlights the category whose id is selected.
 */
public class CategoryAdapter extends BaseAdapter {

    private List<Category> categories;
    private int selectedId = -1;

    private Context context;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories == null ? null : categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_category, viewGroup, false);
        }
        Category category = (Category) getItem(i);
        ((TextView) view.findViewById(R.id.textTitle)).setText("" + category.getTitle());
        ((RelativeLayout) view.findViewById(R.id.layoutItem)).setSelected(selectedId == category.getId());
        return view;
    }
}
