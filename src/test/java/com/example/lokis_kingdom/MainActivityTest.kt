/*
 * Robolectric tests drive MainActivity against a real MusicService. setUp creates the service and
 * registers its binder so the activity's bind request reaches it, then sets up the activity and
 * drains the main looper. Each test taps buttons or picks dialog items, idles the looper so
 * commands reach the player, and then reads the session's player and the button labels.
 */
package com.example.lokis_kingdom

import android.content.*
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val service = Robolectric.buildService(MusicService::class.java)
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so each read looks the session up again; single() throws if the service holds none
     * or more than one.
     */
    private val player get() = service.get().sessions.single().player
    private val albums = MusicCatalog.albums

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicService::class.java)
        // The session service action is what lets the activity's bind request match the
        // registration below.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        service.create()
        // Runs after create() and before activity.setup(), so the binder is registered before the
        // activity starts binding.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        activity.setup()
        // Drains posted work, such as the controller connecting and the first album loading,
        // before any test asserts.
        idle()
    }

    @After
    fun tearDown() {
        service.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun button(id: Int) = activity.get().findViewById<Button>(id)

    /**
     * Idling after each click lets the command reach the player before assertions read it.
     */
    private fun tap(id: Int) = button(id).performClick().also { idle() }

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun pick(item: Int) = dialog().clickOnItem(item).also { idle() }

    /**
     * Rebuilds the queue as URI strings in player order; the !! fails the test if an item has no
     * local configuration.
     */
    private fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }

    /**
     * Expected URIs are the fixed prefix plus each song's file, in album order; album 0 gives two
     * entries ending in one/1.mp3 and one/2.mp3.
     */
    private fun urls(album: Int) = albums[album].songs.map { "https://media.example/" + it.file }

    @Test
    fun startShowsSiteAndLoadsFirstAlbumWithoutPlaying() {
        val webView = activity.get().findViewById<WebView>(R.id.webView)
        assertEquals("https://site.example", shadowOf(webView).lastLoadedUrl)
        // Checks only that the evaluated script contains a pause call, not its full text.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("a.pause()"))
        with(webView.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && mediaPlaybackRequiresUserGesture) }
        assertEquals(urls(0), queue())
        // The first album must be queued without playback starting.
        assertFalse(player.playWhenReady)
        assertEquals(albums[0].title, button(R.id.albumsBtn).text)
        assertEquals("Play", button(R.id.playPauseBtn).text)
    }

    @Test
    fun albumsCancelKeepsAllThenPickingOnePlaysIt() {
        tap(R.id.albumsBtn)
        assertEquals(albums.map { it.title }, dialog().items.map { it.toString() })
        // Cancel is clicked directly, and the queue must still hold album 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(urls(0), queue())
        tap(R.id.albumsBtn)
        pick(1)
        assertEquals(urls(1), queue())
        assertTrue(player.playWhenReady)
        assertEquals(albums[1].title, button(R.id.albumsBtn).text)
        assertEquals("Pause", button(R.id.playPauseBtn).text)
    }

    @Test
    fun songListSeeksToThePickedSongAndPlays() {
        tap(R.id.songListBtn)
        assertEquals(albums[0].title, dialog().title)
        assertEquals(albums[0].songs.map { it.title }, dialog().items.map { it.toString() })
        pick(1)
        assertEquals(1, player.currentMediaItemIndex)
        assertTrue(player.playWhenReady)
        assertEquals("Pause", button(R.id.playPauseBtn).text)
    }

    @Test
    fun playPausePlaysWhenNotPlayingAndPausesWhenPlaying() {
        tap(R.id.playPauseBtn)
        assertTrue(player.playWhenReady)
        assertEquals("Pause", button(R.id.playPauseBtn).text)
        tap(R.id.playPauseBtn)
        assertFalse(player.playWhenReady)
        assertEquals("Play", button(R.id.playPauseBtn).text)
    }

    @Test
    fun previousAndNextMoveThroughTheQueue() {
        tap(R.id.nextBtn)
        assertEquals(1, player.currentMediaItemIndex)
        tap(R.id.prevBtn)
        assertEquals(0, player.currentMediaItemIndex)
    }

    @Test
    fun shuffleTogglesAndReadsItsLabelBack() {
        tap(R.id.shuffleBtn)
        assertTrue(player.shuffleModeEnabled)
        assertEquals("Shuffle On", button(R.id.shuffleBtn).text)
        tap(R.id.shuffleBtn)
        assertFalse(player.shuffleModeEnabled)
        assertEquals("Shuffle", button(R.id.shuffleBtn).text)
    }

    @Test
    fun repeatCyclesAllOneOffAndSurvivesAlbumSwitchAndRecreation() {
        // Four taps show a three-step cycle ONE, OFF, ALL; the fourth tap returns to ONE.
        for ((mode, label) in listOf(Player.REPEAT_MODE_ONE to "Repeat One", Player.REPEAT_MODE_OFF to "Repeat Off",
                Player.REPEAT_MODE_ALL to "Repeat All", Player.REPEAT_MODE_ONE to "Repeat One")) {
            tap(R.id.repeatBtn)
            assertEquals(mode, player.repeatMode)
            assertEquals(label, button(R.id.repeatBtn).text)
        }
        tap(R.id.albumsBtn)
        pick(1)
        // Switching album must leave the repeat mode unchanged.
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        // The new activity works against the same service, so the queue, playing state and repeat
        // mode come from the surviving player.
        activity.recreate()
        idle()
        assertEquals(urls(1), queue())
        assertEquals("Pause", button(R.id.playPauseBtn).text)
        // From ONE the next tap gives OFF, so the new activity must read the mode back instead of
        // restarting its cycle.
        tap(R.id.repeatBtn)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        tap(R.id.songListBtn)
        assertEquals(albums[1].title, dialog().title)
    }

    @Test
    fun backGoesThroughWebHistoryThenCloses() {
        val webView = shadowOf(activity.get().findViewById<WebView>(R.id.webView))
        webView.pushEntryToHistory("home")
        webView.pushEntryToHistory("page")
        // With two history entries, the first back press calls goBack once and keeps the activity
        // open; the second finishes it.
        activity.get().onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.get().isFinishing)
        activity.get().onBackPressed()
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun destroyReleasesControllerThenPlayerAndSession() {
        val session = service.get().sessions.single()
        // Counted first, so the check measures only the change caused by destroying the activity.
        val connected = session.connectedControllers.size
        activity.destroy()
        idle()
        assertEquals(connected - 1, session.connectedControllers.size)
        service.destroy()
        // The cast is needed because the session exposes a Player, and isReleased belongs to
        // ExoPlayer.
        assertTrue((session.player as ExoPlayer).isReleased)
        // The test expects the released session to leave the service's session list.
        assertTrue(service.get().sessions.isEmpty())
    }
}
