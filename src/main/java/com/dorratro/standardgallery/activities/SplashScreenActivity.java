/*
 * Checks for an active network, starts loading an interstitial and asks the server for the active
 * folders; each folder becomes a Category whose images are URLs built from the base url string,
 * the folder path and the file names. Once the list is built, HomeActivity starts with it at once
 * if the interstitial is not loaded, or else after the ad is shown and closed, through the ad
 * listener. With no folders returned, a second request fetches the files of one configured path as
 * a single category. Each failure ends in a dialog whose OK button finishes this screen;
 * lstCategories is the state the response handlers share with the ad listener.
 */
package com.dorratro.standardgallery.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.classes.APIHandler;
import com.dorratro.standardgallery.classes.onAPIHandlerFinish;
import com.dorratro.standardgallery.models.Category;
import com.dorratro.standardgallery.models.Image;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    ConnectivityManager manager;
    NetworkInfo info;
    /**
     * Filled by either getFiles overload before the ad is shown, so the close listener always has
     * a list to pass on.
     */
    ArrayList<Category> lstCategories;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitysplash_screen);

        MobileAds.initialize(this,getString(R.string.admob_app_id));
        manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null result means no active network; then only the error dialog appears and no ad or
        // data is requested.
        info = manager.getActiveNetworkInfo();
        if (info != null) {
            // Load data
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.full_screen_ad_key));
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("5AA7328DC26E7CED4264785077A37D39").build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Navigation waits for the ad to close; show() is only called after
                    // lstCategories has been built.
                    startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class).putExtra("lstCategories", lstCategories).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            });
            getFiles();
        } else displayGenericMessageDialog(getString(R.string.internet_error));
    }

    /**
     * Common end for every failure; pressing OK finishes the splash screen instead of moving on.
     */
    public void displayGenericMessageDialog(String message) {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);

        mDialogBuilder.setMessage(message);

        mDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();

            }
        });
        mDialogBuilder.show();

    }


    /**
     * Expected reply: an object with a boolean "error"; when false, "active_folders" holds objects
     * with "id", "name", "path" and a "files" string array, and when true, "error_msg" explains
     * the failure.
     */
    public void getFiles() {

        Map<String, String> params = new HashMap<>();
        params.put("method", "get");
        params.put("package_name", getApplicationContext().getPackageName());
        new APIHandler().makeServiceCall(this, getString(R.string.url) + "sami/images_api/active_folders.php", params, new onAPIHandlerFinish() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // A missing or non-boolean "error" key throws and lands in the catch below.
                    if (!root.getBoolean("error")) {
                        JSONArray active_folders = root.getJSONArray("active_folders");
                        if (active_folders.length() > 0) {

                            lstCategories = new ArrayList<>();
                            for (int i = 0; i < active_folders.length(); i++) {

                                JSONObject obj = active_folders.getJSONObject(i);
                                Category category = new Category();
                                category.setId(obj.getString("id"));
                                category.setTitle(obj.getString("name"));
                                category.setPath(obj.getString("path"));

                                JSONArray files = obj.getJSONArray("files");

                                ArrayList<Image> lst = new ArrayList<>();

                                for (int j = 0; j < files.length(); j++) {
                                    Image image = new Image();
                                    // Names are a fixed label plus the 1-based index, so the third
                                    // file gets 3; MainActivity builds its preference key from
                                    // this name.
                                    image.setName("صورة " + (j + 1));
                                    // The path sits between "images" and the file name as is: base
                                    // "B/", path "/a/" and file "1.jpg" give "B/images/a/1.jpg",
                                    // so the path must carry its own slashes.
                                    image.setUrl(getString(R.string.url) + "images" + category.getPath() + files.getString(j));
                                    lst.add(image);
                                }
                                category.setLstImages(lst);
                                lstCategories.add(category);
                            }

                            // If the ad loaded during the request, showing it hands navigation to
                            // onAdClosed; otherwise HomeActivity starts at once.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class).putExtra("lstCategories", lstCategories).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }


                        } else {
                            // Fallback for an empty folder list: with no configured path string
                            // the user gets an error, otherwise one single-path request is made.
                            if (getString(R.string.path).equals("")) {
                                displayGenericMessageDialog(getString(R.string.unknown_error));
                            } else {
                                getFiles(getString(R.string.path));
                            }
                        }
                    } else
                        displayGenericMessageDialog(getString(R.string.unknown_error) + ", " + root.getString("error_msg"));

                } catch (Exception e) {
                    Log.d("Sami1", e.getMessage());
                    displayGenericMessageDialog(getString(R.string.unknown_error));
                }
            }

            @Override
            public void onError(String error) {
                displayGenericMessageDialog(getString(R.string.getting_data_error) + error);
            }
        });
    }

    /**
     * Reply is a bare JSON array of file names under the given path; the single category built
     * from it has only its path set, with no id or title.
     */
    public void getFiles(final String path) {

        Map<String, String> params = new HashMap<>();
        params.put("path", path);
        new APIHandler().makeServiceCall(this, getString(R.string.url) + "sami/images_api/get_files.php", params, new onAPIHandlerFinish() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray files = new JSONArray(response);

                    // An empty array is treated as an error, with no further fallback.
                    if (files.length() > 0) {
                        lstCategories = new ArrayList<>();
                        Category category = new Category();
                        category.setPath(path);

                        ArrayList<Image> lst = new ArrayList<>();

                        for (int j = 0; j < files.length(); j++) {
                            Image image = new Image();
                            image.setName("صورة " + (j + 1));
                            image.setUrl(getString(R.string.url) + "images" + path + files.getString(j));
                            lst.add(image);
                        }
                        category.setLstImages(lst);
                        lstCategories.add(category);

                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class).putExtra("lstCategories", lstCategories).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                    } else
                        displayGenericMessageDialog(getString(R.string.unknown_error));

                } catch (Exception e) {
                    Log.d("Sami2", e.getMessage());
                    displayGenericMessageDialog(getString(R.string.unknown_error));
                }
            }

            @Override
            public void onError(String error) {
                // The request's error text is appended directly to the message shown.
                displayGenericMessageDialog(getString(R.string.getting_data_error) + error);
            }
        });

    }

}
