package com.obdaro.mlndata.network;

import rx.Observable;

/**
 * Fetches remote text over HTTP.
 */
public interface OkNetwork {

    /**
     * Emits the body of a GET on {@code url}, or an error when the call fails or the answer is not
     * 2xx.
     */
    Observable<String> get(String url);
}
