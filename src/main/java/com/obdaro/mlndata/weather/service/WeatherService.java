/*
 * Holds only the Units enum; nothing else is declared here.
 */
package com.obdaro.mlndata.weather.service;

/**
 * Weather lookups; only the units they are shown in are used by the app.
 */
public interface WeatherService {

    enum Units { METRIC, IMPERIAL }
}
