/*
 * Lists the categories the intent carries. A tap marks a category as opened and starts
 * MainActivity with it. The opened flag is a false boolean keyed by the category title in the
 * app-named preferences, and the adapter is notified before the next screen starts, so the row's
 * marker redraws.
 */
package com.dorratro.standardgallery.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorratro.standardgallery.R;
import com.dorratro.standardgallery.adapters.CategoriesAdapter;
import com.dorratro.standardgallery.models.Category;

import java.util.ArrayList;

public class HomeActivity extends Activity {
    ArrayList<Category> lstCategories;
    CategoriesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Unchecked cast: the extra must be an ArrayList of Category, because the adapter and the
        // click handler share it.
        lstCategories = (ArrayList<Category>) getIntent().getSerializableExtra("lstCategories");

        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new CategoriesAdapter(this, lstCategories);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = lstCategories.get(position);
                // The key is the title, for example "b", not the path "/b/"; false means opened.
                getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean(category.getTitle(), false).apply();
                mAdapter.notifyDataSetChanged();
                startActivity(new Intent(HomeActivity.this, MainActivity.class).putExtra("Category", category));
            }
        });
    }
}
