package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

public class DebugActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug_menu_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DebugFragment())
                    .commit();
        }
    }

    public static class DebugFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
            setPreferencesFromResource(R.xml.debug_preferences, rootKey);
        }
    }
}
