/*
 * Binds replays to item_replay cells. Each title goes through HtmlUtils.fromHtml, so markup in
 * names shows as formatted text, and each thumbnail loads with the app's poster options. The
 * orientation flag is fixed when the adapter is built and is read only when a cell is first
 * inflated.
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
import com.brivalio.vn.model.Replay;
import com.brivalio.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid adapter for replays: thumbnail and name per cell, the thumbnail landscape on a horizontal
 * screen and portrait otherwise.
 */
public class ReplayListAdapter extends BaseAdapter {

    private List<Replay> replays;
    /**
     * Chooses the thumbnail height resource. Changing it needs a new adapter, because existing
     * cells keep the height they were given when inflated.
     */
    private boolean screenHorizontal;

    private Context context;

    public ReplayListAdapter(Context context, List<Replay> replays, boolean screenHorizontal) {
        this.context = context;
        this.replays = replays;
        this.screenHorizontal = screenHorizontal;
    }

    @Override
    public int getCount() {
        return replays == null ? 0 : replays.size();
    }

    @Override
    public Object getItem(int i) {
        return replays == null ? null : replays.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_replay, viewGroup, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_thumbnail);
            // The height is set once per inflated cell, not on every bind, since recycled cells
            // already have it. setVisibility makes the thumbnail show whatever the layout's
            // default is.
            imageView.getLayoutParams().height = context.getResources().getDimensionPixelSize(
                    screenHorizontal ? R.dimen.replay_thumbnail_landscape : R.dimen.replay_thumbnail_portrait);
            imageView.setVisibility(View.VISIBLE);
        }
        Replay replay = (Replay) getItem(i);
        ((TextView) view.findViewById(R.id.text_name)).setText(HtmlUtils.fromHtml(replay.getTitle()));
        // The thumbnail view is looked up on every bind because no holder is kept.
        ImageLoader.getInstance().displayImage(replay.getThumbnail(), (ImageView) view.findViewById(R.id.image_thumbnail),
                AppController.getInstance().getPosterOptions());
        return view;
    }
}
