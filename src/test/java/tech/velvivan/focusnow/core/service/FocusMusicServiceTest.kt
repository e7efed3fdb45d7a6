/*
 * Drives FocusMusicService through its start-command path with Intents whose extras name an
 * action, a track index and flags. ShadowMediaPlayer reports every source as a minute long and
 * records each player as it is created, so tests find a player by its source URI and read its
 * shadow state and volume. After each command the main looper is idled, and passSeconds advances
 * it to move the companion's playingTime counter.
 */
package tech.velvivan.focusnow.core.service

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.core.os.bundleOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_BG_VOLUME
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PAUSE
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PLAY
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PLAY_MEDITATION
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PLAY_TRAIN
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_STOP
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_ACTION
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_BG_VOLUME
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_INDEX
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_IS_MEDITATION_GEN2
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_IS_TRACK_MUSIC
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_LOOPING
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.KEY_URI
import testsupport.resetApp
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FocusMusicServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Every MediaPlayer that the ExoPlayer stand-in makes, as it prepares a source. */
    private val players = mutableListOf<MediaPlayer>()

    /**
     * The first command creates this controller and later commands reuse it, so they reach one
     * service instance as repeated starts would.
     */
    private var service: ServiceController<FocusMusicService>? = null

    @Before
    fun tracksLastAMinute() {
        // Each source reports a 60 000 ms duration and no preparation delay, so players are ready
        // as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun tearDown() {
        // Destroys the service if a test started one, before resetApp clears shared state.
        service?.destroy()
        resetApp()
    }

    /** Starts the service with these extras, as the screens do, and lets the players prepare. */
    private fun command(vararg extras: Pair<String, Any?>) {
        val intent = Intent(app, FocusMusicService::class.java).putExtras(bundleOf(*extras))
        // withIntent swaps the intent on the existing controller, so only the first command calls
        // create(). startCommand passes flags 0 and start id 1.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(FocusMusicService::class.java, intent).create())
            .apply { startCommand(0, 1) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The android.resource URI of a bundled raw track, used to find the player that plays it.
     */
    private fun raw(id: Int) = Uri.parse("android.resource://${app.packageName}/$id")

    /**
     * single fails when no player, or more than one, has that URI, so it also catches a duplicate
     * player for one source.
     */
    private fun player(uri: Uri) = players.single { shadowOf(it).sourceUri == uri }

    private fun MediaPlayer.playing() = shadowOf(this).state == ShadowMediaPlayer.State.STARTED

    private val MediaPlayer.released get() = shadowOf(this).state == ShadowMediaPlayer.State.END

    /**
     * The extra 500 ms lets a tick due at the last whole second run; passSeconds(2) idles 2500 ms.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 500))

    @Test
    fun aTrackPlaysPausesResumesAndStopsWhileItsPlayingTimeCounts() {
        command(KEY_ACTION to ACTION_PLAY, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        val track = player(raw(R.raw.bird_song))
        assertTrue(track.playing() && track.isLooping)
        // Track players play at volume 0.4.
        assertEquals(0.4f, shadowOf(track).leftVolume)
        // a second is counted as the track starts, and each second after
        passSeconds(2)
        // 3000 is one second counted as the track starts plus one for each of the two seconds
        // passed.
        assertEquals(3000L, FocusMusicService.playingTime)

        command(KEY_ACTION to ACTION_PAUSE, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        passSeconds(3)
        assertFalse(track.playing())
        // Still 3000 after three paused seconds, so the counter stops while paused.
        assertEquals(3000L, FocusMusicService.playingTime)

        // the same track goes on where it was
        command(KEY_ACTION to ACTION_PLAY, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        assertTrue(track.playing())
        // No new player was made: the paused one is started again.
        assertEquals(listOf(track), players)
        // Starting again counts another second at once, 3000 → 4000.
        assertEquals(4000L, FocusMusicService.playingTime)

        command(KEY_ACTION to ACTION_STOP, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        assertTrue(track.released)
        // Stopping releases the player and resets the counter to 0.
        assertEquals(0L, FocusMusicService.playingTime)

        // training plays its track the same way, from the start
        command(KEY_ACTION to ACTION_PLAY_TRAIN, KEY_INDEX to 0, KEY_IS_TRACK_MUSIC to true)
        // Train index 0 plays the relax track.
        assertTrue(player(raw(R.raw.relax)).playing())
    }

    @Test
    fun aMeditationPlaysItsFileOverABackgroundTrackWhoseVolumeFollowsTheCommands() {
        val guide = Uri.parse("file:///cache/meditation-breath-3.mp3")
        val meditation = arrayOf(KEY_IS_MEDITATION_GEN2 to true, KEY_URI to guide, KEY_LOOPING to false, KEY_INDEX to 1)
        command(KEY_ACTION to ACTION_PLAY_MEDITATION, *meditation)
        val main = player(guide)
        // A gen-2 meditation at index 1 adds meditation_tide as a looping background under its own
        // non-looping file.
        val background = player(raw(R.raw.meditation_tide))
        assertTrue(main.playing() && !main.isLooping)
        assertTrue(background.playing() && background.isLooping)

        command(KEY_ACTION to ACTION_BG_VOLUME, KEY_BG_VOLUME to 0.25f, *meditation)
        assertEquals(0.25f, shadowOf(background).leftVolume)
        // ACTION_BG_VOLUME changes only the background player; the main file stays at 0.4.
        assertEquals(0.4f, shadowOf(main).leftVolume)

        command(KEY_ACTION to ACTION_PAUSE, *meditation)
        assertFalse(main.playing() || background.playing())
        command(KEY_ACTION to ACTION_PLAY_MEDITATION, *meditation)
        assertTrue(main.playing() && background.playing())
        // Still two players: pausing and playing again reuse both instead of creating new ones.
        assertEquals(2, players.size)

        command(KEY_ACTION to ACTION_STOP, *meditation)
        assertTrue(main.released && background.released)
    }

    @Test
    fun playingTheSameTrackAgainCountsItsTimeOnce() {
        command(KEY_ACTION to ACTION_PLAY, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        command(KEY_ACTION to ACTION_PLAY, KEY_INDEX to 2, KEY_IS_TRACK_MUSIC to true)
        passSeconds(2)
        // 4000 is one second for each of the two starts and one for each of the two seconds
        // passed; a second running counter would push the total higher.
        assertEquals(4000L, FocusMusicService.playingTime)
    }

    @Test
    fun aMeditationStartedByPlayGetsItsBackgroundTrackOnTheMeditationCommand() {
        val meditation = arrayOf(KEY_IS_MEDITATION_GEN2 to true, KEY_URI to Uri.parse("file:///cache/a.mp3"), KEY_LOOPING to false, KEY_INDEX to 1)
        command(KEY_ACTION to ACTION_PLAY, *meditation)
        command(KEY_ACTION to ACTION_PLAY_MEDITATION, *meditation)
        // A meditation first started with ACTION_PLAY gets its background player once
        // ACTION_PLAY_MEDITATION arrives for it.
        assertTrue(player(raw(R.raw.meditation_tide)).playing())
    }

    @Test
    fun anotherMeditationAtTheSameIndexPlaysItsOwnFileAfterAPause() {
        fun meditation(file: String) = arrayOf(KEY_IS_MEDITATION_GEN2 to true, KEY_URI to Uri.parse(file), KEY_LOOPING to false, KEY_INDEX to 1)
        command(KEY_ACTION to ACTION_PLAY_MEDITATION, *meditation("file:///cache/a.mp3"))
        command(KEY_ACTION to ACTION_PAUSE, *meditation("file:///cache/a.mp3"))
        command(KEY_ACTION to ACTION_PLAY_MEDITATION, *meditation("file:///cache/b.mp3"))
        // After a pause, a play at the same index with a different URI must make a player for the
        // new file, not resume the paused one.
        assertTrue(player(Uri.parse("file:///cache/b.mp3")).playing())
    }
}
