/*
 * Helpers that assemble ExoPlayer playback: deciding from a stored preference and the network
 * whether video may autoplay, building a player with adaptive track selection, turning a URL into
 * a media source by inferring its stream type, wrapping content in an IMA ad source, and switching
 * a text renderer on or off. The small data classes bundle pieces that callers must keep together,
 * such as a player with its track selector, or an ads loader with the ad source built around it.
 * Ad media is created through buildMediaSource as well, so ads and content get the same type
 * inference and HTTP data source. AdViewBits moves the ad overlay frame between constraint layouts
 * and tracks its current parent, so each move detaches the overlay first.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.newscycle.android.mln.kotlin.extensions.allChildren

import timber.log.Timber

object ExoUtils {

    /**
     * Below API M this checks the type of activeNetworkInfo. From M on it checks the transports of
     * the active network instead. It returns false when the connectivity service is missing, there
     * is no active network, or its capabilities are null.
     */
    @JvmStatic fun onWifi(context: Context): Boolean {
        val connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE)) as? ConnectivityManager

        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val info = connectivityManager?.activeNetworkInfo
            info != null && info.type == ConnectivityManager.TYPE_WIFI
        } else {
            connectivityManager?.let {
                // The return here is a non-local return out of onWifi through the inline let, so
                // having no active network ends the whole call with false.
                it.activeNetwork ?: return false
                val caps = it.getNetworkCapabilities(it.activeNetwork)
                // Comparing to true turns a null capabilities object into false instead of null.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: false
        }
    }

    /**
     * Reads the value stored under the cnt_autoplay key and compares it with two resource strings.
     * The enabled value always autoplays, the wifi-only value defers to onWifi, and a missing or
     * unrecognised value disables autoplay.
     */
    @JvmStatic fun getAutoPlay(context: Context): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(context)
        val autoplay = prefs.getString(context.getString(R.string.cnt_autoplay), null)

        return when {
            autoplay == context.getString(R.string.enabled_value) -> true
            autoplay == context.getString(R.string.wifi_only_value) -> onWifi(context)
            else -> false
        }
    }

    /**
     * The same bandwidth meter is handed to the player here and can be passed to buildMediaSource,
     * so the data sources built there report transfers to the meter that the player reads.
     */
    @JvmStatic fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): PlayerBits {
        // a track selector that adapts quality based on available bandwidth
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)

        val renderersFactory = DefaultRenderersFactory(context).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        }

        // build the player
        val simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
                context,
                // no extension renderers
                renderersFactory,
                // adaptive quality track choosing
                trackSelector,
                // default load control
                DefaultLoadControl(),
                // no DRM
                null,
                bandwidthMeter)

        // Callers keep the track selector next to the player because findClosedCaptionsIndex and
        // enableTextTrack both work through it.
        return PlayerBits(simpleExoPlayer, trackSelector)
    }

    @JvmStatic fun buildMediaSource(
            context: Context,
            url: String,
            overrideExtension: String? = null,
            bandwidthMeter: DefaultBandwidthMeter? = null): MediaSource? {
        val uri = Uri.parse(url)
        return buildMediaSource(context, uri, overrideExtension, bandwidthMeter)
    }

    @JvmStatic fun buildMediaSource(
            context: Context,
            uri: Uri,
            overrideExtension: String? = null,
            bandwidthMeter: DefaultBandwidthMeter? = null): MediaSource? {

        // A non-blank overrideExtension forces the type when the URI itself has no telling ending.
        // The leading dot makes it look like a file name, so "m3u8" becomes ".m3u8" and is
        // inferred as HLS.
        val type = if (overrideExtension.isNullOrBlank()) {
            Util.inferContentType(uri)
        } else {
            Util.inferContentType(".$overrideExtension")
        }

        // This factory carries the meter and is used for media segments. For HLS and progressive
        // streams it is also used for the playlist or file itself.
        val dataSourceFactory = buildDataSourceFactory(context, bandwidthMeter)

        return when (type) {
            // DASH and SmoothStreaming take a second, unmetered factory for the manifest, so
            // manifest fetches do not feed the bandwidth estimate while chunk loads do.
            C.TYPE_DASH -> DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(dataSourceFactory),
                    buildDataSourceFactory(context, null)
            ).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(dataSourceFactory),
                    buildDataSourceFactory(context, null)
            ).createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            // TYPE_OTHER covers plain progressive files such as MP4.
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            else -> {
                // Unknown types return null, so callers of both overloads must handle a missing
                // source.
                Timber.e("Unsupported media type: %s", type)
                null
            }
        }
    }


    /**
     * The optional listener is set on the builder before buildForAdTag, because the loader takes
     * its settings at build time. The loader is returned alongside the source so the caller can
     * later release it through AdMediaBits.release.
     */
    @JvmStatic fun buildAdMediaBits(
            context: Context,
            content: MediaSource,
            vastUri: Uri,
            adViewProvider: AdsLoader.AdViewProvider,
            bandwidthMeter: DefaultBandwidthMeter? = null,
            adEventListener: AdEvent.AdEventListener? = null): AdMediaBits {

        val adLoaderBuilder = ImaAdsLoader.Builder(context)
        if (adEventListener != null) {
            adLoaderBuilder.setAdEventListener(adEventListener)
        }

        // The same loader instance is stored in AdMediaBits and drives the AdsMediaSource.
        return adLoaderBuilder.buildForAdTag(vastUri).let {
            AdMediaBits(it, buildAdsMediaSource(
                    context,
                    content,
                    it,
                    adViewProvider,
                    bandwidthMeter
            ))
        }
    }

    @JvmStatic private fun buildAdsMediaSource(
            context: Context,
            content: MediaSource,
            adsLoader: ImaAdsLoader,
            adViewProvider: AdsLoader.AdViewProvider,
            bandwidthMeter: DefaultBandwidthMeter? = null): AdsMediaSource {

        // AdsMediaSource calls this factory for each ad media URI and checks the declared types
        // against it. It lists the same four types that buildMediaSource handles.
        val adMediaSourceFactory = object : AdsMediaSource.MediaSourceFactory {
            override fun getSupportedTypes(): IntArray = intArrayOf(
                    // supports all types!
                    C.TYPE_DASH,
                    C.TYPE_SS,
                    C.TYPE_HLS,
                    C.TYPE_OTHER
            )

            override fun createMediaSource(uri: Uri): MediaSource {
                // Unlike the content path, a failure here throws IllegalStateException instead of
                // returning null.
                return buildMediaSource(context, uri, null, bandwidthMeter)
                        ?: error("Unable to build mediaSource for adMediaSourceFactory")
            }
        }

        return AdsMediaSource(
                content,
                adMediaSourceFactory,
                adsLoader,
                adViewProvider
        )
    }


    /**
     * The HTTP factory is wrapped in DefaultDataSourceFactory so that file, asset and content URIs
     * also load. It uses a fixed user agent and the library's default timeouts, and the final true
     * allows redirects between http and https.
     */
    @JvmStatic fun buildDataSourceFactory(context: Context,
                                          bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        return DefaultDataSourceFactory(
                context,
                bandwidthMeter,
                DefaultHttpDataSourceFactory(
                        "SampleStation Video",
                        bandwidthMeter,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                        true
                )
        )
    }

    /**
     * Returns the first renderer that is of text type and has at least one track group. For
     * example, with video at 0, audio at 1 and text at 2, it returns 2. It returns -1 before
     * tracks are mapped or when no such renderer exists.
     */
    @JvmStatic fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int {

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return -1
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if ((!mappedTrackInfo.getTrackGroups(rendererIndex).isEmpty)
                    && player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                return rendererIndex
            }
        }

        return -1
    }

    /**
     * Disabling only clears this renderer's selection overrides and always reports true. Enabling
     * reports false when there is no mapped track info yet. Otherwise it re-enables the renderer
     * and applies either the override already stored or a default one.
     */
    @JvmStatic fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {
        return if (!shouldEnable) {
            trackSelector.buildUponParameters().apply {
                clearSelectionOverrides(rendererIndex)
            }.let { overrides ->
                trackSelector.setParameters(overrides)
            }

            true
        } else {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo

            mappedTrackInfo != null && run {
                val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
                val override = trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroupArray)
                        ?: DefaultTrackSelector.SelectionOverride(0, 0)

                trackSelector.buildUponParameters().apply {
                    setRendererDisabled(rendererIndex, false)
                    setSelectionOverride(rendererIndex, trackGroupArray, override)
                }.let { overrides ->
                    trackSelector.setParameters(overrides)
                }

                true
            }

        }
    }

    data class VideoAdBits(
            val mediaBits: AdMediaBits,
            val viewBits: AdViewBits
    )

    /**
     * Serves the overlay frame to IMA as the ad view group and its children as overlay views.
     * currentParent must be the overlay's real parent, since both move methods detach the overlay
     * from it.
     */
    data class AdViewBits(private val overlay: FrameLayout,
                          private val overlayId: Int,
                          private val homeParent: ConstraintLayout,
                          private val homeParentId: Int,
                          private var currentParent: ViewGroup) : AdsLoader.AdViewProvider {
        override fun getAdViewGroup(): ViewGroup = overlay
        override fun getAdOverlayViews(): Array<View> = overlay.allChildren()

        /**
         * The overlay is removed before it is added, because adding a view that still has a parent
         * throws. Constraints are applied only after the overlay is inside the new layout, and
         * currentParent is updated last so the next move detaches from the right place.
         */
        fun setNewParent(newParentId: Int, newParent: ConstraintLayout) {
            currentParent.removeView(overlay)
            newParent.addView(overlay)
            getConstraints(newParentId, newParent).applyTo(newParent)
            currentParent = newParent
        }

        fun returnToHomeParent() {
            currentParent.removeView(overlay)
            homeParent.addView(overlay)
            getConstraints(homeParentId, homeParent).applyTo(homeParent)
            currentParent = homeParent
        }

        /**
         * Cloning copies the parent's existing constraints, so applying the set changes only the
         * overlay, pinning all four of its edges to the view with homeId so it covers that view.
         * The view must be a child of the given parent.
         */
        private fun getConstraints(homeId: Int, parent: ConstraintLayout) = ConstraintSet().apply {
            clone(parent)
            connect(overlayId, ConstraintSet.TOP, homeId, ConstraintSet.TOP)
            connect(overlayId, ConstraintSet.BOTTOM, homeId, ConstraintSet.BOTTOM)
            connect(overlayId, ConstraintSet.START, homeId, ConstraintSet.START)
            connect(overlayId, ConstraintSet.END, homeId, ConstraintSet.END)
        }

        fun clearOverlay() {
            overlay.removeAllViews()
        }

        /**
         * Only the three View visibility constants are accepted; any other value throws
         * IllegalStateException.
         */
        fun setOverlayVisibility(visibility: Int) {
            when (visibility) {
                View.VISIBLE -> overlay.visibility = View.VISIBLE
                View.INVISIBLE -> overlay.visibility = View.INVISIBLE
                View.GONE -> overlay.visibility = View.GONE
                else -> error("attempting to set ad overlay view visibility to unknown:$visibility")
            }
        }

        override fun toString(): String {
            // Hash codes identify the overlay and its parents as instances in log output.
            return "adOverlay(${overlay.hashCode()} -> home:${homeParent.hashCode()} current:${currentParent.hashCode()})"
        }
    }

    data class AdMediaBits(
            val imaAdsLoader: ImaAdsLoader,
            val adsMediaSource: AdsMediaSource
    ) {
        /**
         * Releases only the ads loader; the ads media source is left to the player that prepared
         * it.
         */
        fun release() {
            imaAdsLoader.release()
        }
    }

    data class PlayerBits(
            val player: SimpleExoPlayer,
            val trackSelector: DefaultTrackSelector
    )
}
