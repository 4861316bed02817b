/*
 * Binds Category objects to item_category rows for an ArrayAdapter-backed list. Each row shows the
 * title, a badge driven by a boolean in the app's private SharedPreferences keyed by that title,
 * and up to three Glide-loaded thumbnails taken from the first three image URLs of the category.
 * mylist is the same list reference handed to ArrayAdapter, and getView reads it by position.
 */
package com.dorratro.standardgallery.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.models.Category;

import java.util.ArrayList;

public class CategoriesAdapter extends ArrayAdapter<Category> {
    ArrayList<Category> mylist;
    Context con;
    SharedPreferences sharedPreferences;

    public CategoriesAdapter(Context con, ArrayList<Category> data) {

        super(con, R.layout.item_category, data);
        this.mylist = data;
        this.con = con;
        // The file is named by the app_name string, and GalleryAdapter opens the same file, so
        // both adapters read one set of badge flags.
        sharedPreferences = con.getSharedPreferences(con.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View cv, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and cv is unused, so each row starts from the
        // layout's defaults.
        View v = inflater.inflate(R.layout.item_category, parent, false);
        TextView txtCategoryTitle;
        ImageView mImage1, mImage2, mImage3, nImg;
        txtCategoryTitle = (TextView) v.findViewById(R.id.tv_category_title);
        mImage1 = (ImageView) v.findViewById(R.id.iv_1);
        mImage2 = (ImageView) v.findViewById(R.id.iv_2);
        mImage3 = (ImageView) v.findViewById(R.id.iv_3);
        nImg = (ImageView) v.findViewById(R.id.new_img);
        txtCategoryTitle.setText(mylist.get(position).getTitle());

        // A title that was never stored defaults to true and shows the badge; a stored false
        // leaves the badge as the layout sets it.
        if (sharedPreferences.getBoolean(mylist.get(position).getTitle(), true)) {
            nImg.setVisibility(View.VISIBLE);
        }
        // The guards follow the list size: with two images only iv_1 and iv_2 get loads, and with
        // none nothing loads. Each load shows progress_animation, requests a half-size thumbnail
        // first and decodes at 200x200.
        if (!mylist.get(position).getLstImages().isEmpty())
            Glide.with(con)
                    .load(mylist.get(position).getLstImages().get(0).getUrl())
                    .thumbnail(0.5f)
                    .override(200, 200)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.progress_animation)
                    .into(mImage1);
        if (mylist.get(position).getLstImages().size() > 1)
            Glide.with(con)
                    .load(mylist.get(position).getLstImages().get(1).getUrl())
                    .thumbnail(0.5f)
                    .override(200, 200)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.progress_animation)
                    .into(mImage2);
        if (mylist.get(position).getLstImages().size() > 2)
            Glide.with(con)
                    .load(mylist.get(position).getLstImages().get(2).getUrl())
                    .thumbnail(0.5f)
                    .override(200, 200)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.progress_animation)
                    .into(mImage3);

        return v;
    }
}
