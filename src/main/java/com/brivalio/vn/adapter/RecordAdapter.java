/*
 * Binds a list of RecordItem objects to rows showing a title, an in-memory thumbnail bitmap and
 * two optional text fields, one from the record's size and one from its note. Rows are recycled
 * through a holder in the view's tag. For that reason every optional part is set in both its
 * present and absent case, clearing whatever the previous row left behind. The list is held by the
 * reference passed in, and a null list counts as empty.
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
import com.brivalio.vn.model.RecordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for recordings, showing title, thumbnail, size and note per row.
 */
public class RecordAdapter extends BaseAdapter {

    private List<RecordItem> records = new ArrayList<>();

    private Context context;

    public RecordAdapter(Context context, List<RecordItem> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int i) {
        return getRecord(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids change when records are inserted or removed.
        return i;
    }

    public RecordItem getRecord(int i) {
        // Guards a null list only; an index outside the list throws IndexOutOfBoundsException.
        return records == null ? null : records.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RecordViewHolder holder;
        if (view == null) {
            // Only a new row inflates item_record and looks up its four children; recycled rows
            // reuse the cached holder.
            view = inflater.inflate(R.layout.item_record, viewGroup, false);
            holder = new RecordViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.textTitle);
            holder.sizeView = (TextView) view.findViewById(R.id.textSize);
            holder.durationView = (TextView) view.findViewById(R.id.textDuration);
            holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }

        RecordItem record = getRecord(i);
        if (record == null) {
            return null;
        }

        // A null title appears as "null" because of the "" concatenation.
        holder.titleView.setText("" + record.getTitle());

        // A missing bitmap shows the ic_loading drawable. Setting an image in both branches also
        // replaces a thumbnail left in a recycled view.
        if (record.getThumbnail() == null) {
            holder.thumbnailView.setImageResource(R.drawable.ic_loading);
        } else {
            holder.thumbnailView.setImageBitmap(record.getThumbnail());
        }

        // A null or blank size hides the view held in sizeView. The other branch must set VISIBLE
        // again, because the row may have been hidden when it was recycled.
        if (record.getSize() == null || record.getSize().trim().isEmpty()) {
            holder.sizeView.setVisibility(View.GONE);
        } else {
            holder.sizeView.setText("" + record.getSize());
            holder.sizeView.setVisibility(View.VISIBLE);
        }

        // The note goes into the view held in durationView and follows the same rule as the size.
        // A note of "  " trims to empty, so the view is hidden rather than showing blanks.
        if (record.getNote() == null || record.getNote().trim().isEmpty()) {
            holder.durationView.setVisibility(View.GONE);
        } else {
            holder.durationView.setText("" + record.getNote());
            holder.durationView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    static class RecordViewHolder {
        private TextView titleView;
        private TextView sizeView;
        private TextView durationView;
        private ImageView thumbnailView;
    }
}
