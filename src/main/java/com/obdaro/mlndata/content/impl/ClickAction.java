/*
 * Immutable pairing of a content uri with the kind of screen that should show it.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * What a push opens on top of its uri: a content screen or a web page.
 */
public class ClickAction {

    /**
     * Only these two values exist, so a switch over ScreenType needs just two cases.
     */
    public enum ScreenType { CONTENT, WEB }

    private final MlnUri contentUri;
    private final ScreenType screenType;

    public ClickAction(MlnUri contentUri, ScreenType screenType) {
        this.contentUri = contentUri;
        this.screenType = screenType;
    }

    public MlnUri getContentUri() {
        return contentUri;
    }

    public ScreenType getScreenType() {
        return screenType;
    }
}
