package com.obdaro.android.mln.video;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.source.*;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.application.MobileLocalNews;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import static android.net.NetworkCapabilities.*;
import static com.google.android.exoplayer2.C.*;
import static com.obdaro.android.mln.R.string.*;
import static com.obdaro.android.mln.video.ExoUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ExoUtilsTest extends AppTestBase {
    MobileLocalNews c = app();

    boolean auto(int val, int tr) {
        var cm = c.getSystemService(ConnectivityManager.class);
        var nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(tr);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        MobileLocalNews.getSharedPreferences(c).edit()
                .putString(c.getString(cnt_autoplay), val == 0 ? null : c.getString(val)).commit();
        return getAutoPlay(c);
    }

    @Test
    public void autoPlayFollowsSettingAndWifi() {
        assertTrue(auto(enabled_value, TRANSPORT_CELLULAR));
        assertTrue(auto(wifi_only_value, TRANSPORT_WIFI));
        assertFalse(auto(wifi_only_value, TRANSPORT_CELLULAR));
        assertFalse(auto(disabled_value, TRANSPORT_WIFI));
        assertFalse(auto(0, TRANSPORT_WIFI));
    }

    MediaSource src(String url, String ext) {
        return buildMediaSource(c, "http://x/" + url, ext, new DefaultBandwidthMeter());
    }

    @Test
    public void mediaSourceByExtensionOrOverride() {
        assertEquals(Uri.parse("http://x/a.mpd"), ((DashMediaSource) src("a.mpd", null)).getUri());
        assertTrue(src("a.ism/Manifest", "") instanceof SsMediaSource);
        assertTrue(src("a.m3u8?q=1", null) instanceof HlsMediaSource);
        assertTrue(src("a.mp4", null) instanceof ProgressiveMediaSource);
        assertTrue(src("a.mp4", "m3u8") instanceof HlsMediaSource);
    }

    @Test
    public void playerBitsFindAndToggleCaptions() {
        var b = buildPlayerBits(c, new DefaultBandwidthMeter());
        var ts = b.getTrackSelector();
        assertEquals(-1, findClosedCaptionsIndex(b.getPlayer(), ts));
        assertFalse(enableTextTrack(ts, 2, true));
        var s = src("a.mp4", null);
        var g = new TrackGroupArray(1);
        s.setTrackGroups(TRACK_TYPE_AUDIO, g);
        b.getPlayer().prepare(s);
        assertEquals(-1, findClosedCaptionsIndex(b.getPlayer(), ts));
        s.setTrackGroups(TRACK_TYPE_TEXT, g);
        b.getPlayer().prepare(s);
        assertEquals(2, findClosedCaptionsIndex(b.getPlayer(), ts));
        var pb = ts.buildUponParameters();
        pb.setRendererDisabled(2, true);
        pb.setSelectionOverride(2, g, new DefaultTrackSelector.SelectionOverride(1, 1));
        ts.setParameters(pb);
        assertTrue(enableTextTrack(ts, 2, true));
        assertFalse(ts.getParameters().getRendererDisabled(2));
        assertEquals(1, ts.getParameters().getSelectionOverride(2, g).groupIndex);
        assertTrue(enableTextTrack(ts, 2, false));
        assertNull(ts.getParameters().getSelectionOverride(2, g));
        assertTrue(enableTextTrack(ts, 2, true));
        assertArrayEquals(new int[]{0}, ts.getParameters().getSelectionOverride(2, g).tracks);
    }

    ConstraintLayout home = new ConstraintLayout(c), other = new ConstraintLayout(c);
    FrameLayout ov = new FrameLayout(c);
    int hv = View.generateViewId(), tv = View.generateViewId(), oid = View.generateViewId();
    AdViewBits v;

    AdViewBits views() {
        View a = new View(c), t = new View(c);
        a.setId(hv);
        t.setId(tv);
        ov.setId(oid);
        home.addView(a);
        home.addView(ov);
        other.addView(t);
        return v = new AdViewBits(ov, oid, home, hv, home);
    }

    @Test
    public void adMediaBitsWrapAndRelease() {
        var content = src("a.mp4", null);
        var vast = Uri.parse("http://ad/vast");
        AdEvent.AdEventListener l = e -> { };
        var m = buildAdMediaBits(c, content, vast, views(), null, l);
        var a = m.getAdsMediaSource();
        var ld = m.getImaAdsLoader();
        assertSame(content, a.getContentMediaSource());
        assertSame(ld, a.getAdsLoader());
        assertSame(v, a.getAdViewProvider());
        assertEquals(vast, ld.getAdTagUri());
        assertSame(l, ld.getAdEventListener());
        m.release();
        assertTrue(ld.isReleased());
    }

    void pinned(ConstraintLayout parent, int id) {
        assertSame(parent, ov.getParent());
        var p = (ConstraintLayout.LayoutParams) ov.getLayoutParams();
        assertArrayEquals(new int[]{id, id, id, id}, new int[]{p.topToTop, p.bottomToBottom, p.startToStart, p.endToEnd});
    }

    @Test
    public void adViewBitsMoveShowAndClear() {
        views().setNewParent(tv, other);
        pinned(other, tv);
        v.returnToHomeParent();
        pinned(home, hv);
        for (int vis : new int[]{View.GONE, View.INVISIBLE, View.VISIBLE}) {
            v.setOverlayVisibility(vis);
            assertEquals(vis, ov.getVisibility());
        }
        assertThrows(IllegalStateException.class, () -> v.setOverlayVisibility(5));
        ov.addView(new View(c));
        v.clearOverlay();
        assertEquals(0, ov.getChildCount());
    }
}
