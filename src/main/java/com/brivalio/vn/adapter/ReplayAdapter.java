/*
 * Binds a list of Replay objects to single-line rows whose text is each replay's title passed
 * through HtmlUtils.fromHtml. Rows are recycled through a holder stored in the view's tag. The
 * list is held by the reference passed in, and a null list is shown as empty.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.Replay;
import com.brivalio.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplayAdapter extends BaseAdapter {

    private List<Replay> replays = new ArrayList<>();

    private Context context;

    public ReplayAdapter(Context context, List<Replay> replays) {
        this.context = context;
        this.replays = replays;
    }

    @Override
    public int getCount() {
        return replays == null ? 0 : replays.size();
    }

    @Override
    public Object getItem(int i) {
        return getReplay(i);
    }

    @Override
    public long getItemId(int i) {
        // Row position is returned as the id, so it is not tied to a particular replay.
        return i;
    }

    public Replay getReplay(int i) {
        // Returns null for a null list; an out-of-range index throws IndexOutOfBoundsException.
        return replays == null ? null : replays.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ReplayViewHolder holder;
        // The layout is inflated and its text view looked up only when no recycled row is
        // supplied.
        if (view == null) {
            view = inflater.inflate(R.layout.item_replay, viewGroup, false);
            holder = new ReplayViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_name);
            view.setTag(holder);
        } else {
            holder = (ReplayViewHolder) view.getTag();
        }

        Replay replay = getReplay(i);
        if (replay == null) {
            return null;
        }

        holder.nameView.setText(HtmlUtils.fromHtml(replay.getTitle()));

        return view;
    }

    static class ReplayViewHolder {
        private TextView nameView;
    }
}
