package com.obdaro.android.mln.app.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.push.ChannelSubscriptionManager;
import com.obdaro.android.mln.push.PushManager;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.weather.service.WeatherService;

public class SettingsPresenter {

    public interface SettingsView {
        void hideDoAppBranding(boolean shouldHide);

        void hidePushPreference();

        void hideSoundVibrate();

        void hideTopics();

        void hidePushSwitch();

        void hidePushSettings();

        void setPushEnabled(boolean shouldEnable);

        void setPushOptionsEnabled(boolean shouldEnable);

        void hideWeatherPreference();

        void updateSelectedUnits(WeatherService.Units units);

        void updateAutoPlay(String autoPlayValue);

        void setDebugMode(boolean shouldShow);
    }

    private final SharedPreferences prefs;
    private final String autoPlayKey;
    private final String autoPlayDefault;
    private SettingsView view;
    private boolean debugMode;

    public SettingsPresenter(Context context) {
        prefs = MobileLocalNews.getSharedPreferences(context);
        autoPlayKey = context.getString(R.string.cnt_autoplay);
        autoPlayDefault = context.getString(R.string.wifi_only_value);
    }

    public void attachView(SettingsView view) {
        this.view = view;
        PushModule pushModule = MobileLocalNews.getPushModule();
        PushManager pushManager = pushModule.getPushManager();
        boolean hasPush = pushModule.doesAppSupportPush();
        boolean hasWeather = !((ContentWarden) MobileLocalNews.getContentRetriever()).getWeatherChannels().isEmpty();

        view.hideDoAppBranding("true".equals(MobileLocalNews.getSettingRetriever().getSettingForKey("HIDE_BRANDING").orNull()));
        if (!hasPush && !hasWeather) {
            view.hidePushPreference();
        }
        if (!hasPush) {
            view.hidePushSwitch();
        }
        ChannelSubscriptionManager alerts = hasPush ? pushManager.getTopicManager() : pushManager.getWeatherManager();
        if (alerts.getAllSubscriptions().isEmpty()) {
            view.hideTopics();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.hideSoundVibrate();
        } else {
            view.hidePushSettings();
        }
        if (!hasWeather) {
            view.hideWeatherPreference();
        }
        view.setPushEnabled(pushManager.isPushEnabled());
        view.setPushOptionsEnabled(pushManager.isPushEnabled());
        view.updateSelectedUnits(Persistence.getWeatherUnits(prefs));
        view.updateAutoPlay(prefs.getString(autoPlayKey, autoPlayDefault));
        view.setDebugMode(debugMode);
    }

    public void detachView() {
        view = null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        if (view != null) {
            view.setDebugMode(debugMode);
        }
    }

    public void setPushEnabled(boolean enabled) {
        if (view != null) {
            view.setPushOptionsEnabled(enabled);
        }
    }

    public void setWeatherUnits(WeatherService.Units units) {
        Persistence.setWeatherUnits(prefs, units);
        if (view != null) {
            view.updateSelectedUnits(units);
        }
    }

    public void setAutoPlay(String autoPlayValue) {
        prefs.edit().putString(autoPlayKey, autoPlayValue).apply();
        if (view != null) {
            view.updateAutoPlay(autoPlayValue);
        }
    }
}
