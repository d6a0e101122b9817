/*
 * Shows the open-source library names from a string array as a plain list, built in code without a
 * layout file.
 */
package com.obdaro.android.mln.settings;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;

public class OssInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.oss_title);
        ListView list = new ListView(this);
        // Android saves and restores a view's state, such as its scroll position, across
        // recreation only when the view has an id.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.oss_libraries)));
        setContentView(list);
    }
}
