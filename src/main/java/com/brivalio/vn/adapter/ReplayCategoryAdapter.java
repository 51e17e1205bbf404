package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.ReplayCategory;

import java.util.List;

/**
 * Replay category list adapter that highlights the category whose id is selected.
 */
public class ReplayCategoryAdapter extends BaseAdapter {

    private List<ReplayCategory> categories;
    private int selectedId = -1;

    private Context context;

    public ReplayCategoryAdapter(Context context, List<ReplayCategory> categories) {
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
        ReplayCategory category = (ReplayCategory) getItem(i);
        ((TextView) view.findViewById(R.id.textTitle)).setText("" + category.getName());
        ((RelativeLayout) view.findViewById(R.id.layoutItem)).setSelected(selectedId == category.getIndex());
        return view;
    }
}
