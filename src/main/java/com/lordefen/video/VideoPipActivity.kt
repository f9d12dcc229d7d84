/*
 * Full-screen player activity driven by the `player` field. onCreate builds ExoPlayer with an HTTP
 * source carrying the WebView's cookies and starts at the given offset. The first onResume asks
 * once for picture-in-picture, onStop pauses outside it, and onDestroy frees the player. `player`
 * stays null when the URL is missing and after destroy.
 */
package com.lordefen.video

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Plays the video URL passed in [EXTRA_URL] with ExoPlayer (Media3),
 * starting at [EXTRA_POSITION_MS].
 *
 * - The WebView's cookies for the URL are sent through `DefaultHttpDataSource`.
 * - Enters 16:9 picture-in-picture on the first resume when supported.
 * - Pauses on stop unless in picture-in-picture; releases the player on destroy.
 */
class VideoPipActivity : AppCompatActivity() {
  private var player: ExoPlayer? = null
  private var requestedPip = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val url = intent.getStringExtra(EXTRA_URL)
    // A missing or blank URL finishes at once and leaves `player` null, so onResume never asks for
    // picture-in-picture.
    if (url.isNullOrBlank()) {
      finish()
      return
    }

    val view = PlayerView(this)
    setContentView(view)

    // Forward the WebView's cookies for this URL; the header is set only
    // when present.
    val cookieHeader: String? = runCatching {
      CookieManager.getInstance().getCookie(url)
    }.getOrNull()
    val requestHeaders = HashMap<String, String>()
    if (!cookieHeader.isNullOrBlank()) requestHeaders["Cookie"] = cookieHeader

    val httpFactory = DefaultHttpDataSource.Factory()
      .setDefaultRequestProperties(requestHeaders)

    val exo = ExoPlayer.Builder(this)
      .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
      .build()
    player = exo
    view.player = exo

    // A negative position extra is clamped to 0, and a missing one also starts at 0.
    exo.setMediaItem(MediaItem.fromUri(url), intent.getLongExtra(EXTRA_POSITION_MS, 0L).coerceAtLeast(0L))
    exo.prepare()
    exo.playWhenReady = true
  }

  override fun onResume() {
    super.onResume()
    // The flag is set before the version and feature check, so picture-in-picture is requested at
    // most once per instance, even where it is unsupported.
    if (!requestedPip && player != null) {
      requestedPip = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
      ) {
        val params = PictureInPictureParams.Builder()
          .setAspectRatio(Rational(16, 9))
          .build()
        enterPictureInPictureMode(params)
      }
    }
  }

  override fun onStop() {
    super.onStop()
    // Keep playing only while shown in picture-in-picture.
    if (!isInPictureInPictureMode) {
      player?.pause()
    }
  }

  override fun onDestroy() {
    player?.release()
    player = null
    super.onDestroy()
  }

  companion object {
    const val EXTRA_URL = "url"
    const val EXTRA_POSITION_MS = "positionMs"
  }
}
