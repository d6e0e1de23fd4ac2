/*
 * Checks what PlaylistActivity shows while a playlist loads and after it arrives, against the
 * local station server. The server's playlist route blocks on a latch until a test releases it.
 * The first test holds the answer back to see the spinner before the data; the second releases it
 * before opening, so only the end state is checked. After each test the default Playlists route is
 * put back and the server stopped.
 */
package de.telbevex.android.app2.view.player.playlist

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.traffic.idleUntil
import de.telbevex.android.stubs.Playlists
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaylistActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A count of one means a single countDown releases the waiting route. If no test counts down,
     * the handler answers anyway after 10 seconds.
     */
    private val answer = CountDownLatch(1)

    @Before
    fun start() {
        StationServer.startOnAppPort()
        StationServer.route(Playlists.PATH) { answer.await(10, TimeUnit.SECONDS); Playlists.handle(it) }
    }

    @After
    fun stop() {
        StationServer.route(Playlists.PATH, Playlists)
        StationServer.stop()
    }

    private fun open(key: String) =
        Robolectric.buildActivity(PlaylistActivity::class.java, PlaylistActivity.createIntent(ApplicationProvider.getApplicationContext(), key)).setup()

    /**
     * Uses fetchSemanticsNodes instead of an assertion, so it returns false rather than throwing
     * and can serve as a polling condition.
     */
    private fun shown(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The spinner is found as the node with an indeterminate progress bar range.
     */
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    @Test
    fun showsTheChannelsPlaylistAfterTheSpinner() {
        open("main")
        compose.onNode(spinner).assertExists()
        answer.countDown()
        idleUntil { shown("Haus am See") }
        compose.onNodeWithText("Peter Fox").assertExists()
        compose.onNodeWithText("3:50").assertExists()
        compose.onNodeWithText("10:52 Uhr").assertExists()
        compose.onNode(spinner).assertDoesNotExist()
    }

    @Test
    fun anUnknownPlaylistEndsTheSpinnerWithNoSongs() {
        answer.countDown()
        open("nope")
        // The spinner's disappearing marks the end of loading, since no song text will appear to
        // wait for.
        idleUntil { compose.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        compose.onNode(spinner).assertDoesNotExist()
        assertTrue(!shown("Haus am See"))
    }
}
