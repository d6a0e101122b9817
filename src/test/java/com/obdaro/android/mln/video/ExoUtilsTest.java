/*
 * Tests the ExoUtils helpers under Robolectric: whether autoplay is on for a given setting and
 * network, which media source type a URL or override picks, finding and toggling the closed
 * caption renderer through the track selector, wrapping content in an ads media source, and moving
 * the ad overlay between layouts. autoPlay() sets up the network and preference state before each
 * read. The caption test relies on the players built here listing renderers as video, audio, text
 * and metadata, and on prepare() handing the source's preset track groups to the selector straight
 * away.
 */
package com.obdaro.android.mln.video;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import static org.robolectric.Shadows.shadowOf;

public class ExoUtilsTest extends AppTestBase {
    /**
     * A setting of 0 stores null, which removes the key, and a negative transport leaves the
     * active network with no capabilities at all; commit() writes at once so getAutoPlay sees the
     * new value.
     */
    boolean autoPlay(int setting, int transport) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (transport >= 0) shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), transport < 0 ? null : capabilities);
        preferences().edit().putString(app().getString(R.string.cnt_autoplay),
                setting == 0 ? null : app().getString(setting)).commit();
        return ExoUtils.getAutoPlay(app());
    }

    @Test
    public void autoPlayFollowsSettingAndWifi() {
        assertTrue(autoPlay(R.string.enabled_value, NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(autoPlay(R.string.wifi_only_value, NetworkCapabilities.TRANSPORT_WIFI));
        assertFalse(autoPlay(R.string.wifi_only_value, NetworkCapabilities.TRANSPORT_CELLULAR));
        // With no stored preference, autoplay stays off even on Wi-Fi.
        assertFalse(autoPlay(0, NetworkCapabilities.TRANSPORT_WIFI));
        // With no network capabilities, wifi-only counts as not being on Wi-Fi.
        assertFalse(autoPlay(R.string.wifi_only_value, -1));
    }

    MediaSource mediaSource(String path, String extension) {
        return ExoUtils.buildMediaSource(app(), "http://x/" + path, extension, new DefaultBandwidthMeter());
    }

    @Test
    public void mediaSourceByExtensionOrOverride() {
        assertEquals(Uri.parse("http://x/a.mpd"), ((DashMediaSource) mediaSource("a.mpd", null)).getUri());
        // An empty override is treated like none, so the .ism/Manifest path picks smooth
        // streaming; a query after .m3u8 does not stop HLS detection, and a non-empty override
        // such as m3u8 wins over a .mp4 path.
        assertTrue(mediaSource("a.ism/Manifest", "") instanceof SsMediaSource);
        assertTrue(mediaSource("a.m3u8?q=1", null) instanceof HlsMediaSource);
        assertTrue(mediaSource("a.mp4", null) instanceof ProgressiveMediaSource);
        assertTrue(mediaSource("a.mp4", "m3u8") instanceof HlsMediaSource);
    }

    @Test
    public void playerBitsFindAndToggleCaptions() {
        ExoUtils.PlayerBits bits = ExoUtils.buildPlayerBits(app(), new DefaultBandwidthMeter());
        DefaultTrackSelector selector = bits.getTrackSelector();
        // Before any prepare there is no mapped track info, so no index is found and enabling a
        // text track reports false.
        assertEquals(-1, ExoUtils.findClosedCaptionsIndex(bits.getPlayer(), selector));
        assertFalse(ExoUtils.enableTextTrack(selector, 2, true));
        MediaSource source = mediaSource("a.mp4", null);
        TrackGroupArray groups = new TrackGroupArray(1);
        source.setTrackGroups(C.TRACK_TYPE_AUDIO, groups);
        bits.getPlayer().prepare(source);
        assertEquals(-1, ExoUtils.findClosedCaptionsIndex(bits.getPlayer(), selector));
        // Text groups now exist, and the text renderer sits at index 2 in the video, audio, text,
        // metadata order.
        source.setTrackGroups(C.TRACK_TYPE_TEXT, groups);
        bits.getPlayer().prepare(source);
        assertEquals(2, ExoUtils.findClosedCaptionsIndex(bits.getPlayer(), selector));
        // This presets a disabled renderer and an override on group 1, track 1, so the following
        // calls show what enabling and disabling keep or clear.
        DefaultTrackSelector.ParametersBuilder builder = selector.buildUponParameters();
        builder.setRendererDisabled(2, true);
        builder.setSelectionOverride(2, groups, new DefaultTrackSelector.SelectionOverride(1, 1));
        selector.setParameters(builder);
        // Enabling clears the disabled flag but keeps the existing override; disabling then
        // removes it, and enabling again with no override adds one on group 0, track 0.
        assertTrue(ExoUtils.enableTextTrack(selector, 2, true));
        assertFalse(selector.getParameters().getRendererDisabled(2));
        assertEquals(1, selector.getParameters().getSelectionOverride(2, groups).groupIndex);
        assertTrue(ExoUtils.enableTextTrack(selector, 2, false));
        assertNull(selector.getParameters().getSelectionOverride(2, groups));
        assertTrue(ExoUtils.enableTextTrack(selector, 2, true));
        assertArrayEquals(new int[]{0}, selector.getParameters().getSelectionOverride(2, groups).tracks);
    }

    /**
     * JUnit makes a new instance for each test, so these layouts, ids and viewBits start fresh
     * every time.
     */
    ConstraintLayout home = new ConstraintLayout(app()), other = new ConstraintLayout(app());
    FrameLayout overlay = new FrameLayout(app());
    int homeViewId = View.generateViewId(), otherViewId = View.generateViewId(), overlayId = View.generateViewId();
    ExoUtils.AdViewBits viewBits;

    /**
     * The home layout holds its anchor view and the overlay, and the other layout holds only its
     * own anchor, so moving the overlay can be seen through its parent and constraints.
     */
    ExoUtils.AdViewBits adViewBits() {
        View homeView = new View(app()), otherView = new View(app());
        homeView.setId(homeViewId);
        otherView.setId(otherViewId);
        overlay.setId(overlayId);
        home.addView(homeView);
        home.addView(overlay);
        other.addView(otherView);
        return viewBits = new ExoUtils.AdViewBits(overlay, overlayId, home, homeViewId, home);
    }

    @Test
    public void adMediaBitsWrapAndRelease() {
        MediaSource content = mediaSource("a.mp4", null);
        Uri vastUri = Uri.parse("http://ad/vast");
        AdEvent.AdEventListener listener = event -> { };
        ExoUtils.AdMediaBits mediaBits = ExoUtils.buildAdMediaBits(app(), content, vastUri, adViewBits(), null, listener);
        assertSame(content, mediaBits.getAdsMediaSource().getContentMediaSource());
        assertSame(mediaBits.getImaAdsLoader(), mediaBits.getAdsMediaSource().getAdsLoader());
        assertSame(viewBits, mediaBits.getAdsMediaSource().getAdViewProvider());
        assertEquals(vastUri, mediaBits.getImaAdsLoader().getAdTagUri());
        assertSame(listener, mediaBits.getImaAdsLoader().getAdEventListener());
        mediaBits.release();
        assertTrue(mediaBits.getImaAdsLoader().isReleased());
    }

    /**
     * Checks that the overlay's parent is the given layout and that all four edges (top, bottom,
     * start, end) point at viewId, which pins it over that view.
     */
    void pinned(ConstraintLayout parent, int viewId) {
        assertSame(parent, overlay.getParent());
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) overlay.getLayoutParams();
        assertArrayEquals(new int[]{viewId, viewId, viewId, viewId},
                new int[]{params.topToTop, params.bottomToBottom, params.startToStart, params.endToEnd});
    }

    @Test
    public void adViewBitsMoveShowAndClear() {
        adViewBits().setNewParent(otherViewId, other);
        pinned(other, otherViewId);
        viewBits.returnToHomeParent();
        pinned(home, homeViewId);
        for (int visibility : new int[]{View.GONE, View.INVISIBLE, View.VISIBLE}) {
            viewBits.setOverlayVisibility(visibility);
            assertEquals(visibility, overlay.getVisibility());
        }
        // Only GONE, INVISIBLE and VISIBLE are passed through; any other value throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> viewBits.setOverlayVisibility(5));
        overlay.addView(new View(app()));
        viewBits.clearOverlay();
        assertEquals(0, overlay.getChildCount());
    }
}
