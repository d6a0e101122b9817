package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.threeten.bp.Instant;

public final class Persistence {

    public static final String PREF_LAST_LAUNCH_CODE = "PREFS_LAST_LAUNCH_CODE";
    /** Followed by the PushType name; a string set of titles. */
    public static final String PREF_UNREAD_PUSH_TITLES = "PREFS_UNREAD_PUSH_TITLES_";
    public static final String PREF_LAST_PUSH_OPENED = "PREFS_LAST_PUSH_OPENED";
    public static final String PREF_STABLE_SEGMENT_ID = "PREFS_STABLE_SEGMENT_ID";
    public static final String PREF_SHOW_HIDDEN_CONTENT = "PREFS_TESTER_SHOW_HIDDEN_CONTENT";
    public static final String PREF_SEGMENT_OVERRIDE = "PREFS_TESTER_SEGMENT_OVERRIDE";
    public static final String PREF_WEATHER_UNITS = "PREFS_SETTING_WEATHER_UNITS";

    private Persistence() {
    }

    public static String getLastLaunchCode(SharedPreferences sp) {
        return sp.getString(PREF_LAST_LAUNCH_CODE, "");
    }

    public static void setLastLaunchCode(SharedPreferences sp, String code) {
        sp.edit().putString(PREF_LAST_LAUNCH_CODE, code).apply();
    }

    public static List<String> getUnreadPushTitles(SharedPreferences sp, PushType type) {
        return new ArrayList<>(sp.getStringSet(PREF_UNREAD_PUSH_TITLES + type, new HashSet<String>()));
    }

    public static void removeUnreadPushTitle(SharedPreferences sp, PushType type, String title) {
        Set<String> titles = new HashSet<>(getUnreadPushTitles(sp, type));
        titles.remove(title);
        sp.edit().putStringSet(PREF_UNREAD_PUSH_TITLES + type, titles).apply();
    }

    public static void clearUnreadPushTitles(SharedPreferences sp, PushType type) {
        sp.edit().remove(PREF_UNREAD_PUSH_TITLES + type).apply();
    }

    public static void setLastPushOpened(SharedPreferences sp, Instant opened) {
        sp.edit().putLong(PREF_LAST_PUSH_OPENED, opened.toEpochMilli()).apply();
    }

    public static boolean shouldShowHiddenContent(SharedPreferences sp) {
        return sp.getBoolean(PREF_SHOW_HIDDEN_CONTENT, false);
    }

    public static int getStableSegmentationId(SharedPreferences sp) {
        Integer override = Ints.tryParse(sp.getString(PREF_SEGMENT_OVERRIDE, ""));
        if (override != null) {
            return override;
        }
        int id = sp.getInt(PREF_STABLE_SEGMENT_ID, -1);
        if (id < 0) {
            id = new Random().nextInt(100);
            sp.edit().putInt(PREF_STABLE_SEGMENT_ID, id).apply();
        }
        return id;
    }

    public static void clearDebugOverrides(SharedPreferences sp) {
        sp.edit().remove(PREF_SEGMENT_OVERRIDE).remove(PREF_SHOW_HIDDEN_CONTENT).apply();
    }

    public static WeatherService.Units getWeatherUnits(SharedPreferences sp) {
        return WeatherService.Units.valueOf(sp.getString(PREF_WEATHER_UNITS, WeatherService.Units.IMPERIAL.name()));
    }

    public static void setWeatherUnits(SharedPreferences sp, WeatherService.Units units) {
        sp.edit().putString(PREF_WEATHER_UNITS, units.name()).apply();
    }
}
