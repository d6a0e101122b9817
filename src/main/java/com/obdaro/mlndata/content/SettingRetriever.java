/*
 * Key lookup for string settings, where a missing key gives absent.
 */
package com.obdaro.mlndata.content;

import com.google.common.base.Optional;

/**
 * The app's string settings, by key.
 */
public interface SettingRetriever {

    Optional<String> getSettingForKey(String key);
}
