package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushManager;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.warden.ContentWarden;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Loads the app's content, sets up the modules, then starts the next screen.
 */
public class LoadingActivity extends AppCompatActivity {

    private static final String EXTRA_NEXT = "LoadingActivity.EXTRA_NEXT";

    private Subscription loadSub;

    public static Intent newIntent(Context context, @Nullable Intent next) {
        return new Intent(context, LoadingActivity.class).putExtra(EXTRA_NEXT, next);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        loadSub = MobileLocalNews.getInstance(this).updateAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, this::onLoadFailed);
    }

    @Override
    protected void onDestroy() {
        loadSub.unsubscribe();
        super.onDestroy();
    }

    private void onLoaded(ContentWarden warden) {
        MobileLocalNews app = MobileLocalNews.getInstance(this);
        app.setAppContent(warden);
        app.setWeatherModule(new WeatherModule(new CurrentWeatherState(warden.getWeatherChannels())));
        app.setPushModule(new PushModule(new PushManager(MobileLocalNews.getSharedPreferences(this),
                warden.getTopicChannels(), warden.getWeatherChannels())));
        app.setAdModule(new AdModule());
        app.setLoadingComplete();
        MLNSession.getExistingInstance(this);
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);
        startActivity(next != null ? next : MainActivity.newIntent(this, null));
        finish();
    }

    private void onLoadFailed(Throwable error) {
        Timber.e(error, "Failed to load the app's content");
        findViewById(R.id.loading_progress).setVisibility(View.GONE);
        TextView message = findViewById(R.id.loading_message);
        message.setText(getString(R.string.loading_error, error.getMessage()));
    }
}
