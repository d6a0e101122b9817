package com.obdaro.android.mln.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.Callbacks {

    private SettingsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        presenter = new SettingsPresenter(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(), SettingsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void openNotificationSettings() {
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    @Override
    public SettingsPresenter getSettingsPresenter() {
        return presenter;
    }
}
