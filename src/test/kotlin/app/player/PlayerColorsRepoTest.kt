/*
 * Checks that PlayerColorsRepo takes the player panel's colours from cover art served by
 * StationServer. NATIVE graphics mode makes Robolectric decode the image with real pixels, which
 * the colour checks rely on.
 */
package app.player

import de.telbevex.android.stubs.StationServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerColorsRepoTest {
    @After
    fun stopServer() = StationServer.stop()

    @Test
    fun thePanelTakesItsColoursFromTheCover() = runBlocking {
        StationServer.start()
        // the album picture is a dark blue
        val colors = PlayerColorsRepo().calculateColors(StationServer.baseUrl + "/artwork/stadtaffe/600x600bb.jpg")!!
        // For the dark blue cover: the background's blue is more than twice its red and stays
        // below 0.7.
        assertTrue(colors.bgColor.blue > 2 * colors.bgColor.red && colors.bgColor.blue < 0.7f)
        // bgColor3 has no red at all, and content on the dark panel is drawn light.
        assertTrue(colors.bgColor3.red == 0f && !colors.isContentColorDark)
    }
}
