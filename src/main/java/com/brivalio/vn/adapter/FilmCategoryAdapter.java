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
import com.brivalio.vn.model.FilmCategory;

import java.util.List;

/**
 * Film category list that highlights the category with the selected id. An icon of -1 shows none.
 */
public class FilmCategoryAdapter extends BaseAdapter {

    private List<FilmCategory> categories;
    private int selectedCategoryId = -1;
    private Context context;

    public FilmCategoryAdapter(Context context, List<FilmCategory> categories) {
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

    public void setSelectedCategoryId(int selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CategoryViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_category, viewGroup, false);
            holder = new CategoryViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.textTitle);
            holder.iconView = (ImageView) view.findViewById(R.id.imageIcon);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.layoutItem);
            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        FilmCategory category = categories.get(i);
        holder.titleView.setText("" + category.getTitle());
        if (category.getIcon() == -1) {
            holder.iconView.setImageDrawable(null);
        } else {
            holder.iconView.setImageResource(category.getIcon());
        }
        holder.rootLayout.setSelected(selectedCategoryId == category.getId());
        return view;
    }

    static class CategoryViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private RelativeLayout rootLayout;
    }
}
