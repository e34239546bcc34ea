/*
 * Shows a web page in a WebView and drives music playback through a MediaController connected to
 * the MusicService session. onCreate requests the controller asynchronously, and only once it
 * connects does the listener load a first album or adopt the existing queue, then wire the
 * buttons, so no button handler exists before a controller is present. Each album from
 * MusicCatalog becomes a queue of MediaItems whose URIs join r2Base with each song's file. The
 * album index and repeat mode live in the activity and are pushed into the controller on every
 * album load, and the album index survives recreation through the saved instance state.
 */
package com.example.lokis_kingdom

import android.app.AlertDialog
import android.content.ComponentName
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var albumsBtn: Button
    private lateinit var songListBtn: Button
    private lateinit var prevBtn: Button
    private lateinit var playPauseBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var shuffleBtn: Button
    private lateinit var repeatBtn: Button

    private var mediaController: MediaController? = null
    private var currentAlbumIndex: Int = 0
    /**
     * Kept in the activity so each album load re-applies the user's choice, and after recreation
     * it is reread from the controller.
     */
    private var repeatMode: Int = Player.REPEAT_MODE_ALL

    private val r2Base =
        "https://media.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        albumsBtn = findViewById(R.id.albumsBtn)
        songListBtn = findViewById(R.id.songListBtn)
        prevBtn = findViewById(R.id.prevBtn)
        playPauseBtn = findViewById(R.id.playPauseBtn)
        nextBtn = findViewById(R.id.nextBtn)
        shuffleBtn = findViewById(R.id.shuffleBtn)
        repeatBtn = findViewById(R.id.repeatBtn)

        // WebView setup
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        val ws = webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        // Page audio can start only from a user tap, not on load.
        ws.mediaPlaybackRequiresUserGesture = true

        webView.loadUrl("https://site.example")

        // Clears autoplay on every audio element in the page and pauses it, and the null callback
        // means the script's result is ignored.
        webView.evaluateJavascript(
            """
            document.querySelectorAll('audio').forEach(a => {
                a.autoplay = false;
                a.pause();
            });
            """.trimIndent(),
            null
        )

        val sessionToken = SessionToken(
            this,
            ComponentName(this, MusicService::class.java)
        )

        val controllerFuture =
            MediaController.Builder(this, sessionToken).buildAsync()

        // With directExecutor the listener runs on whichever thread completes the future, and
        // get() does not block because the future is already done.
        controllerFuture.addListener({
            mediaController = controllerFuture.get()
            // If the activity died before the connection finished, onDestroy saw a null
            // controller, so the new one is released here instead of being kept.
            if (isDestroyed) return@addListener mediaController!!.release()
            // A recreated activity keeps the service's queue, its album and its repeat mode.
            if (savedInstanceState == null || mediaController!!.mediaItemCount == 0) {
                loadAlbumIntoController(0, autoPlay = false)
            } else {
                currentAlbumIndex = savedInstanceState.getInt("album")
                repeatMode = mediaController!!.repeatMode
            }
            setupButtons()
        }, MoreExecutors.directExecutor())
    }

    private fun currentAlbum(): Album {
        return MusicCatalog.albums[currentAlbumIndex]
    }

    /**
     * Replaces the controller's queue with one album; it does nothing without a controller or for
     * an index outside the catalog, such as 3 when there are three albums.
     */
    private fun loadAlbumIntoController(albumIndex: Int, autoPlay: Boolean) {
        val controller = mediaController ?: return
        if (albumIndex < 0 || albumIndex >= MusicCatalog.albums.size) return

        currentAlbumIndex = albumIndex
        val album = currentAlbum()

        val items = album.songs.map {
            MediaItem.fromUri(r2Base + it.file)
        }

        // Stopping and clearing first ends the old album before the new items go in, and prepare
        // lets a later play start at once.
        controller.stop()
        controller.clearMediaItems()
        controller.setMediaItems(items)
        controller.prepare()
        controller.repeatMode = repeatMode

        albumsBtn.text = album.title

        if (autoPlay) {
            controller.play()
            playPauseBtn.text = "Pause"
        } else {
            playPauseBtn.text = "Play"
        }
    }

    private fun setupButtons() {

        albumsBtn.setOnClickListener {
            showAlbumList()
        }

        songListBtn.setOnClickListener {
            showSongList()
        }

        prevBtn.setOnClickListener {
            mediaController?.seekToPreviousMediaItem()
        }

        nextBtn.setOnClickListener {
            mediaController?.seekToNextMediaItem()
        }

        playPauseBtn.setOnClickListener {
            val controller = mediaController ?: return@setOnClickListener
            // playWhenReady also counts a buffering item that is set to play, so a tap then pauses
            // it rather than calling play again.
            if (controller.playWhenReady) {
                controller.pause()
                playPauseBtn.text = "Play"
            } else {
                controller.play()
                playPauseBtn.text = "Pause"
            }
        }

        shuffleBtn.setOnClickListener {
            val controller = mediaController ?: return@setOnClickListener
            controller.shuffleModeEnabled = !controller.shuffleModeEnabled
            // The label is read back from the controller after the toggle, so it matches the mode
            // actually set.
            shuffleBtn.text = if (controller.shuffleModeEnabled)
                "Shuffle On" else "Shuffle"
        }

        repeatBtn.setOnClickListener {
            val controller = mediaController ?: return@setOnClickListener

            // Cycles ALL to ONE to OFF and back to ALL; any other value falls back to ALL.
            repeatMode = when (repeatMode) {
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
                else -> Player.REPEAT_MODE_ALL
            }

            controller.repeatMode = repeatMode

            repeatBtn.text = when (repeatMode) {
                Player.REPEAT_MODE_ALL -> "Repeat All"
                Player.REPEAT_MODE_ONE -> "Repeat One"
                else -> "Repeat Off"
            }
        }
    }

    private fun showAlbumList() {
        val albumTitles = MusicCatalog.albums.map { it.title }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select Album")
            .setItems(albumTitles) { dialog, which ->
                loadAlbumIntoController(which, autoPlay = true)
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSongList() {
        val controller = mediaController ?: return
        val album = currentAlbum()
        val titles = album.songs.map { it.title }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle(album.title)
            .setItems(titles) { dialog, index ->
                controller.seekToDefaultPosition(index)
                controller.play()
                playPauseBtn.text = "Pause"
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate when a queue already exists.
        outState.putInt("album", currentAlbumIndex)
    }

    override fun onDestroy() {
        mediaController?.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back steps through the page's history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
