/*
 * Reuses the item_player_channel row layout for live matches and writes only its text_name view.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.ItemLive;

import java.util.List;

/**
 * Text-only list of live matches. Each row shows the two teams.
 */
public class ItemLiveAdapter extends BaseAdapter {

    /**
     * Held by reference; changes to the list show after notifyDataSetChanged.
     */
    private List<ItemLive> items;

    private Context context;

    public ItemLiveAdapter(Context context, List<ItemLive> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A row is inflated only when none is recycled. Every row's text is set again below, so
        // reuse leaves no stale text.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_player_channel, viewGroup, false);
        }
        ItemLive item = items.get(i);
        // "Team A - Team B"
        ((TextView) view.findViewById(R.id.text_name)).setText(item.getTeam1() + " - " + item.getTeam2());
        return view;
    }
}
