/*
 * Binds a list of ServerItem objects to popup menu rows, showing each title passed through
 * HtmlUtils.fromHtml. The row at the selected position is marked selected and shows a check icon.
 * Selection is tracked by row position rather than by item, so inserting or reordering items moves
 * the mark to whatever item lands at that index. Row views are recycled through a holder kept in
 * each view's tag.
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
import com.brivalio.vn.model.ServerItem;
import com.brivalio.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {

    private List<ServerItem> items = new ArrayList<>();
    /**
     * Positions start at 0, so the default -1 leaves every row unselected.
     */
    private int selectedPosition = -1;

    private Context context;

    public PopupMenuAdapter(Context context, List<ServerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getMenuItem(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public ServerItem getMenuItem(int i) {
        // Null list yields null; an out-of-range index throws IndexOutOfBoundsException.
        return items == null ? null : items.get(i);
    }

    public void setSelectedPosition(int position) {
        // Only stores the position; the mark moves once the list is redrawn, for example after
        // notifyDataSetChanged.
        this.selectedPosition = position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PopupMenuViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_popup_menu, viewGroup, false);
            holder = new PopupMenuViewHolder();
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.layout_root);
            holder.nameView = (TextView) view.findViewById(R.id.textview_name);
            holder.selectedIcon = (ImageView) view.findViewById(R.id.image_view_selected);
            view.setTag(holder);
        } else {
            holder = (PopupMenuViewHolder) view.getTag();
        }

        ServerItem item = getMenuItem(i);
        if (item == null) {
            return null;
        }

        holder.nameView.setText(HtmlUtils.fromHtml(item.getTitle()));

        // Both branches set the selected state and the icon visibility, because a recycled row may
        // still carry the state of the row it showed before.
        if (selectedPosition == i) {
            holder.rootLayout.setSelected(true);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.rootLayout.setSelected(false);
            holder.selectedIcon.setVisibility(View.GONE);
        }

        return view;
    }

    static class PopupMenuViewHolder {
        private RelativeLayout rootLayout;
        private TextView nameView;
        private ImageView selectedIcon;
    }
}
