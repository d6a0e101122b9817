package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.impl.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.Categories;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen (top-level categories), or one category's subcategories for a uri.
 */
public class MainActivity extends CrossSubscribableActivity {

    private static final String EXTRA_URI = "MainActivity.EXTRA_URI";

    public static Intent newIntent(Context context, @Nullable MlnUri uri) {
        return new Intent(context, MainActivity.class).putExtra(EXTRA_URI, uri);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MobileLocalNews.isLoadingComplete()) {
            startActivity(LoadingActivity.newIntent(this, getIntent()));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        List<Category> categories = MobileLocalNews.getContentRetriever().getCategories();
        MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        if (uri != null) {
            Category category = FluentIterable.from(categories)
                    .append(FluentIterable.from(categories).transformAndConcat(Categories.TO_SUBCATS))
                    .firstMatch(c -> uri.toString().equals(c.getId()))
                    .orNull();
            if (category == null) {
                findViewById(R.id.main_empty).setVisibility(View.VISIBLE);
                categories = Collections.emptyList();
            } else {
                setTitle(category.getName());
                categories = category.getSubcategories();
            }
        }
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        ListView list = findViewById(R.id.main_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
