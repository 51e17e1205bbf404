/*
 * Binds a list of Channel objects to single-line rows that show the channel's remote id followed
 * by its name. Rows are recycled through a holder kept in the view's tag, and the list is held by
 * the reference passed in.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class PlayerChannelAdapter extends BaseAdapter {

    private List<Channel> channels = new ArrayList<>();

    private Context context;

    public PlayerChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is returned as the id, so it follows the row rather than the channel.
        return i;
    }

    public Channel getChannel(int i) {
        // A null list gives null; an index past the end still throws.
        return channels == null ? null : channels.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PlayerChannelViewHolder holder;
        if (view == null) {
            // Inflation happens only when no recycled view is offered.
            view = inflater.inflate(R.layout.item_player_channel, viewGroup, false);
            holder = new PlayerChannelViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_name);
            view.setTag(holder);
        } else {
            holder = (PlayerChannelViewHolder) view.getTag();
        }

        Channel channel = getChannel(i);
        if (channel == null) {
            return null;
        }

        // For remote id 12 and name News this shows "12. News"; a null name appears as "null".
        holder.nameView.setText(channel.getRemoteId() + ". " + channel.getName());

        return view;
    }

    static class PlayerChannelViewHolder {
        private TextView nameView;
    }
}
