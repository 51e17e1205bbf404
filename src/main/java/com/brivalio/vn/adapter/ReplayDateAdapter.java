/*
 * Binds a list of ReplayDate objects to single-line rows whose text is each entry's date string
 * passed through HtmlUtils.fromHtml. Rows are recycled through a holder kept in each view's tag.
 * The list is stored by the reference passed in, with a null list treated as empty.
 */
package com.brivalio.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.ReplayDate;
import com.brivalio.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplayDateAdapter extends BaseAdapter {

    private List<ReplayDate> dates = new ArrayList<>();

    private Context context;

    public ReplayDateAdapter(Context context, List<ReplayDate> dates) {
        this.context = context;
        this.dates = dates;
    }

    @Override
    public int getCount() {
        return dates == null ? 0 : dates.size();
    }

    @Override
    public Object getItem(int i) {
        return getReplayDate(i);
    }

    @Override
    public long getItemId(int i) {
        // The position stands in for the id, so it changes if dates are inserted or removed.
        return i;
    }

    public ReplayDate getReplayDate(int i) {
        // Only a null list is guarded; an index past the end throws IndexOutOfBoundsException.
        return dates == null ? null : dates.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ReplayDateViewHolder holder;
        // A new row inflates item_replay_date once; later binds reuse the holder from the recycled
        // view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_replay_date, viewGroup, false);
            holder = new ReplayDateViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_name);
            view.setTag(holder);
        } else {
            holder = (ReplayDateViewHolder) view.getTag();
        }

        ReplayDate replay = getReplayDate(i);
        if (replay == null) {
            return null;
        }

        // The date string is passed through HtmlUtils.fromHtml before being set as the row text.
        holder.nameView.setText(HtmlUtils.fromHtml(replay.getDate()));

        return view;
    }

    static class ReplayDateViewHolder {
        private TextView nameView;
    }
}
