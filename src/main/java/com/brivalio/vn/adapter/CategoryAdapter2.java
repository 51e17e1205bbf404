/*
 * Binds a list of CategoryItem2 objects to list rows that show each title. A row is marked
 * selected when its category's id equals the stored selected id. The list is kept by the reference
 * passed in, so the caller's later changes show once the view is refreshed. Rows are recycled
 * through a holder kept in each view's tag.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.CategoryItem2;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter2 extends BaseAdapter {

    private List<CategoryItem2> categories = new ArrayList<>();
    /**
     * The default -1 leaves every row unselected unless some category's id is also -1.
     */
    private int selectedId = -1;

    private Context context;

    public CategoryAdapter2(Context context, List<CategoryItem2> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int i) {
        return getCategory(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id, so ids shift whenever the list changes.
        return i;
    }

    public CategoryItem2 getCategory(int i) {
        // Only a null list is guarded here; an index outside the list still throws
        // IndexOutOfBoundsException.
        return categories == null ? null : categories.get(i);
    }

    public void setSelectedId(int selectedId) {
        // Only stores the id; the highlight changes once the list redraws and getView runs again.
        this.selectedId = selectedId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CategoryViewHolder holder;
        // Only a fresh row inflates the layout and looks up its children; a recycled row reuses
        // the holder cached in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_category, viewGroup, false);
            holder = new CategoryViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.textTitle);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.layoutItem);
            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        CategoryItem2 category = getCategory(i);
        if (category == null) {
            return null;
        }

        // Concatenating with "" renders a null title as the text "null".
        holder.titleView.setText("" + category.getTitle());
        // the selection is matched against the category's id, not the row position
        holder.rootLayout.setSelected(selectedId == category.getId());

        return view;
    }

    static class CategoryViewHolder {
        private TextView titleView;
        private RelativeLayout rootLayout;
    }
}
