/*
 * Binds a list of Channel objects to grid cells, each showing the channel name and an image loaded
 * from the channel's image URL. Cells are recycled through a holder stored in each view's tag, so
 * every bind rewrites both the name and the image. The list is kept by the reference passed in,
 * and a null list counts as empty.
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
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridAdapter extends BaseAdapter {

    private List<Channel> channels = new ArrayList<>();

    private Context context;

    public ChannelGridAdapter(Context context, List<Channel> channels) {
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
        // Position serves as the id, so it is not stable when channels are added or removed.
        return i;
    }

    public Channel getChannel(int i) {
        // Guards only a null list; an out-of-range index throws IndexOutOfBoundsException.
        return channels == null ? null : channels.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ChannelViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_new_channel, viewGroup, false);
            holder = new ChannelViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_name);
            holder.imageView = (ImageView) view.findViewById(R.id.image_channel);
            view.setTag(holder);
        } else {
            holder = (ChannelViewHolder) view.getTag();
        }

        Channel channel = getChannel(i);
        if (channel == null) {
            return null;
        }

        // A null name is shown as the text "null" because of the "" concatenation.
        holder.nameView.setText("" + channel.getName());
        // Universal Image Loader loads the image asynchronously into the reused ImageView, using
        // display options taken from the shared AppController instance.
        ImageLoader.getInstance().displayImage(channel.getImageUrl(), holder.imageView, AppController.getInstance().getPosterOptions());

        return view;
    }

    static class ChannelViewHolder {
        private TextView nameView;
        private ImageView imageView;
    }
}
