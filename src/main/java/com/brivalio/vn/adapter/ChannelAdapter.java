package com.brivalio.vn.adapter;

import android.content.Context;

import com.brivalio.vn.model.Channel;

import java.util.List;

/**
 * Channel list of the players when they are opened with category type 1; rows as in
 * PlayerChannelAdapter.
 */
public class ChannelAdapter extends PlayerChannelAdapter {

    public ChannelAdapter(Context context, List<Channel> channels) {
        super(context, channels);
    }
}
