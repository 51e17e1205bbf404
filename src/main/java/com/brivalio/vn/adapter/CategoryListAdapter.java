/*
 * Binds each item to an item_category row through three hooks that subclasses supply: getId for
 * the highlight, getTitle for the text and an optional getIcon. setSelectedId only stores the id,
 * so the highlight changes once the rows are bound again.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;

import java.util.List;

/**
 * A category list (item_category rows) that highlights the category whose id is selected. An icon of -1 shows none.
 * The screens' category adapters extend it, each telling how its items give their id, title and icon.
 */
public abstract class CategoryListAdapter<T> extends BaseAdapter {

    private List<? extends T> categories;
    /**
     * -1 means nothing is selected until setSelectedId is called. An item whose getId returns -1
     * would still match it.
     */
    private int selectedId = -1;
    private Context context;

    public CategoryListAdapter(Context context, List<? extends T> categories) {
        this.context = context;
        this.categories = categories;
    }

    /**
     * Compared with selectedId for each row to set the selected state of layoutItem.
     */
    protected abstract int getId(T category);

    protected abstract String getTitle(T category);

    protected int getIcon(T category) {
        return -1;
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
        T category = categories.get(i);
        ((TextView) view.findViewById(R.id.textTitle)).setText("" + getTitle(category));
        ImageView iconView = (ImageView) view.findViewById(R.id.imageIcon);
        // -1 clears the image, so a recycled row does not keep the previous item's icon.
        if (getIcon(category) == -1) {
            iconView.setImageDrawable(null);
        } else {
            iconView.setImageResource(getIcon(category));
        }
        ((RelativeLayout) view.findViewById(R.id.layoutItem)).setSelected(selectedId == getId(category));
        return view;
    }
}
