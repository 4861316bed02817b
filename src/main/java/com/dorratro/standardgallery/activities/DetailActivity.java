/*
 * Shows the images passed in the starting intent as a swipeable full-screen pager, opens it at the
 * passed position, and marks each page the user lands on as seen. The intent supplies the image
 * list, the folder path and the start index. Each selected page stores false under "path_name" in
 * the app-named preferences, then asks MainActivity's shared adapter to redraw so the grid's
 * new-markers update. The listener is attached after the start page is set, so the opening page is
 * marked by a direct call.
 */
package com.dorratro.standardgallery.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.classes.DepthPageTransformer;
import com.dorratro.standardgallery.models.Image;

import java.util.ArrayList;

public class DetailActivity extends Activity {
    ArrayList<Image> lstImages;
    String path;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Unchecked cast: the extra must hold an ArrayList of Image, because getCount,
        // instantiateItem and the listener all read this list.
        lstImages = (ArrayList<Image>) getIntent().getSerializableExtra("lstImages");
        path = getIntent().getStringExtra("path");
        // One editor serves the whole activity; each mark ends with apply, which commits
        // asynchronously.
        editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return lstImages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(DetailActivity.this);
                Glide.with(DetailActivity.this)
                        .load(lstImages.get(position).getUrl())
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
                // The view must be in the container before it is returned; destroyItem removes
                // this same view.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Defaults to page 0 when the intent has no position; no listener is attached yet, so this
        // selection is not reported.
        mViewPager.setCurrentItem(getIntent().getIntExtra("position", 0));

        ViewPager.SimpleOnPageChangeListener markSeen = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // False means seen, and a missing key reads as unseen. For example, path "/a/" and
                // image "صورة 2" give the key "/a/_صورة 2".
                editor.putBoolean(path + "_" + lstImages.get(position).getName(), false).apply();
                MainActivity.mAdapter.notifyDataSetChanged();
            }
        };
        mViewPager.setOnPageChangeListener(markSeen);
        // Marks the opening page, which the setCurrentItem call above never reported.
        markSeen.onPageSelected(mViewPager.getCurrentItem());
    }
}
