// Stand-in for ExoPlayer 2.11's DefaultRenderersFactory, with no decoding/playback.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    public DefaultRenderersFactory(Context context) {
    }

    public void setExtensionRendererMode(int extensionRendererMode) {
        // There are no extension renderers here, so every mode gives the built-in ones.
    }

    /**
     * A fixed list puts text at renderer index 2, while ExoPlayer's factory builds real renderer
     * objects.
     */
    int[] getRendererTypes() {
        return new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    }
}
