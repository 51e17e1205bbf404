/*
 * Binds a list of Radio objects to list rows that show the station name and a square image loaded
 * from its image URL. The image size is computed once in the constructor from the ScreenSize
 * helper. That size is applied to every row's ImageView on each bind, since rows are recycled
 * through a holder kept in the view's tag.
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
import com.brivalio.vn.model.Radio;
import com.brivalio.vn.util.ScreenSize;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RadioAdapter extends BaseAdapter {

    private List<Radio> radios = new ArrayList<>();
    private ScreenSize sizeHelper;
    private int imageWidth;
    private int imageHeight;
    private Context context;

    public RadioAdapter(Context context, List<Radio> radios) {
        this.context = context;
        this.radios = radios;
        sizeHelper = new ScreenSize(context);
        // Integer division by seven: a width of 1080 gives 154. The same value is used as the
        // height, so the image is square.
        imageWidth = sizeHelper.getWidth() / 7;
        imageHeight = imageWidth;
    }

    @Override
    public int getCount() {
        return radios == null ? 0 : radios.size();
    }

    @Override
    public Object getItem(int i) {
        return getRadio(i);
    }

    @Override
    public long getItemId(int i) {
        // Row position is used as the item id.
        return i;
    }

    public Radio getRadio(int i) {
        // Only a null list is guarded; an invalid index throws.
        return radios == null ? null : radios.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RadioViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_radio_list, viewGroup, false);
            holder = new RadioViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (RadioViewHolder) view.getTag();
        }

        Radio radio = getRadio(i);
        if (radio == null) {
            return null;
        }

        // The params object is changed in place and then set back so the view lays out at the new
        // size. Doing this on every bind keeps recycled rows the same size.
        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        holder.imageView.setLayoutParams(params);

        // A null name is rendered as "null" through the "" concatenation.
        holder.titleView.setText("" + radio.getName());

        // The image is loaded asynchronously by Universal Image Loader with the poster options
        // from AppController, into a view that is already sized.
        ImageLoader.getInstance().displayImage(radio.getImageUrl(), holder.imageView, AppController.getInstance().getPosterOptions());

        return view;
    }

    static class RadioViewHolder {
        private TextView titleView;
        private ImageView imageView;
    }
}
