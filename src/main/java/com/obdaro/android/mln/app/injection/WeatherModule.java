package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.app.data.CurrentWeatherState;

public class WeatherModule {

    private final CurrentWeatherState state;

    public WeatherModule(CurrentWeatherState state) {
        this.state = state;
    }

    public CurrentWeatherState getState() {
        return state;
    }
}
