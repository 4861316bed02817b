/*
 * Shows the images of one category, received as a serialized intent extra, in a three-column grid
 * and opens a detail screen for the tapped image. A tap first writes a false flag for that image
 * into the preferences file named after the app, then refreshes the adapter so the grid can
 * reflect the change. initAds must run after setContentView because it looks up the banner and web
 * views; onResume reloads the web-view ad page each time the screen returns to the front.
 * loadArray and saveArray store a string list in a named preferences file as a count key plus one
 * indexed key per entry.
 */
package com.dorratro.standardgallery.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.adapters.GalleryAdapter;
import com.dorratro.standardgallery.classes.RecyclerItemClickListener;
import com.dorratro.standardgallery.models.Category;
import com.dorratro.standardgallery.models.Image;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends Activity {
    Category category;
    RecyclerView mRecyclerView;

    /**
     * Static, so the current grid adapter is reachable through the class itself; each onCreate
     * replaces it.
     */
    public static GalleryAdapter mAdapter;
    private InterstitialAd mInterstitialAd;
    /**
     * Editor for the app-named preferences file, created once and reused by every grid tap.
     */
    SharedPreferences.Editor editor;
    ArrayList<Image> lstImages;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
          // Precondition: the launching intent carries a Category under "Category"; its image list
          // is both the grid data and what is passed on to DetailActivity.
          category = (Category) getIntent().getSerializableExtra("Category");

        lstImages = category.getLstImages();
        editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        initAds();
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new GalleryAdapter(this, lstImages, category.getPath());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override

            public void onItemClick(View view, int position) {
                // Key example: path "/cats/" and image name "n" give "/cats/_n"; apply writes
                // asynchronously, so the refresh below does not wait for the disk.
                editor.putBoolean(category.getPath() + "_" + lstImages.get(position).getName(), false).apply();
                mAdapter.notifyDataSetChanged();
                // The whole list, the tapped position and the category path go along so the detail
                // screen can page through the same images.
                startActivity(new Intent(MainActivity.this, DetailActivity.class).putExtra("lstImages", lstImages).putExtra("position", position).putExtra("path", category.getPath()));
            }
        }));

    }

    public void initAds() {
        AdView av = (AdView) findViewById(R.id.adViews);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("5AA7328DC26E7CED4264785077A37D39").build();
        av.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full_screen_ad_key));
        AdRequest adRequest2 = new AdRequest.Builder().addTestDevice("5AA7328DC26E7CED4264785077A37D39").build();
        mInterstitialAd.loadAd(adRequest2);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a new interstitial after each close, so a later back press can find one
                // loaded.
                mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("5AA7328DC26E7CED4264785077A37D39").build());
            }

        });
        webView = (WebView) findViewById(R.id.wv_ads);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("package:")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url.split(":")[1])));
                    return true;
                }
                return false;
            }

        });
        float density = getResources().getDisplayMetrics().density;
        // 400/3 dp turned into pixels: density 2.0 gives 800/3 = 266.67, truncated to 266.
        int adHeight = (int) (density * 400f / 3f);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = adHeight;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(params);
    }
    @Override

    protected void onResume() {

        super.onResume();

        webView.loadUrl("http://www.ads-host.example/sami/ads.html");

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The ad shows only if it has already loaded; otherwise nothing happens beyond the normal
        // back handling.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Reads a list written by saveArray; with no "Status_size" key the count is 0 and an empty
     * list comes back, and a missing entry key yields null in its slot.
     */
    public ArrayList<String> loadArray(String name) {
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        ArrayList<String> array = new ArrayList<>();
        int size = prefs.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            array.add(prefs.getString("Status_" + i, null));
        }
        return array;
    }

    /**
     * Writes the count and then "Status_0" up to "Status_(n-1)"; keys left over from a longer
     * earlier list stay in the file but loadArray reads only as many as the count. commit is
     * synchronous and returns whether the write succeeded.
     */
    public boolean saveArray(ArrayList<String> array, String name) {
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Status_size", array.size());
        for (int i = 0; i < array.size(); i++) {
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, array.get(i));
        }
        return editor.commit();
    }

}
