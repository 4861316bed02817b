/*
 * Feeds a RecyclerView with one item_image cell per Image in lstImages, loading each URL through
 * Glide and toggling a badge from a per-image flag in the app's private SharedPreferences. The
 * flag key combines the path given to the constructor with the image name, so the same name under
 * two paths has two separate flags.
 */
package com.dorratro.standardgallery.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.models.Image;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyItemHolder> {
    List<Image> lstImages = new ArrayList<>();
    Context context;
    SharedPreferences sharedPreferences;
    String path;

    public GalleryAdapter(Context context, List<Image> lstImages, String path) {
        this.context = context;
        this.lstImages = lstImages;
        this.path = path;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public class MyItemHolder extends RecyclerView.ViewHolder {
        ImageView mImg, nImg;

        private MyItemHolder(View itemview) {
            super(itemview);
            mImg = (ImageView) itemview.findViewById(R.id.item_img);
            nImg = (ImageView) itemview.findViewById(R.id.new_img);
        }
    }

    @Override
    public MyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new MyItemHolder(itemview);
    }

    @Override
    public void onBindViewHolder(MyItemHolder holder, int position) {
        try {
            Glide.with(context)
                    .load(lstImages.get(position).getUrl())
                    .thumbnail(0.5f)
                    .override(200, 200)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.mImg);
            // For example, path "Nature" and name "a.jpg" give the key "Nature_a.jpg", and a
            // missing key reads as true and shows the badge. The explicit GONE branch matters
            // because holders are recycled and may still be VISIBLE from an earlier position.
            if (sharedPreferences.getBoolean(path + "_" + lstImages.get(position).getName(), true)) {
                holder.nImg.setVisibility(View.VISIBLE);
            } else {
                holder.nImg.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while binding, such as an index past the list end, is only printed, and
            // the holder keeps showing whatever it last bound.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return lstImages.size();
    }
}
