/*
 * Inflates item_film rows and keeps their two views in a FilmViewHolder stored as the view's tag,
 * so recycled rows skip the lookups. The poster loads asynchronously through ImageLoader with the
 * app's poster options.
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
import com.brivalio.vn.model.Film;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid adapter for films: poster and title.
 */
public class FilmAdapter extends BaseAdapter {

    private List<Film> films;
    private Context context;

    public FilmAdapter(Context context, List<Film> films) {
        this.context = context;
        this.films = films;
    }

    @Override
    public int getCount() {
        return films == null ? 0 : films.size();
    }

    @Override
    public Object getItem(int i) {
        return films == null ? null : films.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FilmViewHolder holder;
        // A null view means a new row, which is inflated and given a holder. Otherwise the tag set
        // here is read back, which relies on every recycled view having been inflated by this
        // adapter.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_film, viewGroup, false);
            holder = new FilmViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (FilmViewHolder) view.getTag();
        }

        Film film = films.get(i);
        // Adding "" shows "null" instead of failing when a film has no title.
        holder.titleView.setText("" + film.getTitle());
        ImageLoader.getInstance().displayImage(film.getImageUrl(), holder.imageView, AppController.getInstance().getPosterOptions());
        return view;
    }

    /**
     * Keeps a row's title and image views for reuse.
     */
    static class FilmViewHolder {
        private TextView titleView;
        private ImageView imageView;
    }
}
