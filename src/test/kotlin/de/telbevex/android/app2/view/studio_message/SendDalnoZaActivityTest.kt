/*
 * Runs SendDalnoZaActivity against the local station server, whose message receiver writes what it
 * gets into a temporary folder. Tests check both the form's Compose UI and the DalnoZaViewModel
 * behind it. Rule order matters: the folder comes first, then the receiver's properties and
 * server, and only then does the compose rule launch the activity with those properties in place.
 * The view model is looked up through the current activity on each access, so it stays valid after
 * recreation. Attachments, voice recording, permissions, dialing and the stored draft are driven
 * through dialogs, started intents and results handed back to the activity.
 */
package de.telbevex.android.app2.view.studio_message

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowMediaPlayer
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.traffic.idleUntil
import de.telbevex.android.stubs.StationServer
import de.telbevex.android.stubs.StudioMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SendDalnoZaActivityTest {
    /**
     * Order 0 makes the folder the outermost rule: it exists before the other rules run and is
     * deleted after them.
     */
    @get:Rule(order = 0) val folder = TemporaryFolder()

    /** The stand-in receiver stores into [folder]; the draft a test leaves is dropped. */
    @get:Rule(order = 1) val receiver = object : ExternalResource() {
        // The receiver writes into the folder named by studio.inbox, which is this test's
        // temporary folder.
        override fun before() {
            System.setProperty("studio.inbox", folder.root.path)
            StationServer.start()
            System.setProperty("studio.message.url", StationServer.baseUrl + StudioMessages.PATH)
        }

        override fun after() {
            // commit writes the cleared draft at once, so the next test does not open with the
            // draft dialog left by this one.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("studio_message_draft", 0).edit().clear().commit()
            StationServer.stop()
            System.clearProperty("studio.message.url")
            System.clearProperty("studio.inbox")
        }
    }

    /**
     * Order 2 makes the compose rule innermost, so the activity launches after the properties are
     * set and closes before they are cleared.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<SendDalnoZaActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[DalnoZaViewModel::class.java]

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the dialog's message view; fails if the dialog has none.
     */
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun fillForm(email: String) {
        compose.onNodeWithText("Deine Nachricht").performTextReplacement("Bitte spielt mehr Jazz")
        compose.onNodeWithText("Name").performTextReplacement("Jane")
        compose.onNodeWithText("E-Mail").performTextReplacement(email)
        // Clicks the first two toggleable nodes as part of a complete form, alongside the three
        // text fields.
        compose.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
    }

    @Test
    fun sendsTheMessageWithItsAttachmentToTheStudio() {
        val image = folder.newFile("photo.jpg").apply { writeText("jpeg bytes") }
        // addImages must run on the UI thread. The image is first listed as uploading and replaced
        // later, which the wait below covers.
        compose.runOnUiThread { viewModel.addImages(listOf(Uri.fromFile(image))) }
        idleUntil { viewModel.attachments.attachments.none { it is AttachmentItem.UploadingAttachment } }
        // The attachment list is the failure message, so an unexpected kind of attachment shows in
        // the failure.
        assertTrue(viewModel.attachments.toString(), viewModel.attachments.attachments.single() is AttachmentItem.ImageAttachment)
        fillForm("jane@listener.example")
        compose.onNodeWithText("SENDEN").assertIsEnabled().performClick()
        idleUntil { ShadowToast.getLatestToast() != null }

        assertEquals("Deine Nachricht ist gesendet.", ShadowToast.getTextOfLatestToast())
        // The receiver stores each message in a numbered folder, and the first in this test's
        // folder is named 1.
        val received = File(folder.root, "1")
        val fields = File(received, "message.txt").readText()
        assertTrue(fields, fields.contains("name: Jane\n") && fields.contains("email: jane@listener.example\n") &&
            fields.contains("message: Bitte spielt mehr Jazz\n"))
        // The stored attachment's file name begins with attachment-, and its content is the
        // image's bytes unchanged.
        assertEquals("jpeg bytes", received.listFiles()!!.single { it.name.startsWith("attachment-") }.readText())
        // the message is gone from the form, the notice closes the screen
        assertEquals("", viewModel.message)
        // The positive button of the sent notice finishes the activity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun sendsOnlyAValidForm() {
        compose.onNodeWithText("SENDEN").assertIsNotEnabled()
        fillForm("jane@listener")
        // Clicking the message field moves focus off the e-mail field, which is when its error
        // appears.
        compose.onNodeWithText("Deine Nachricht").performClick() // leaves the e-mail field
        // The error text appears exactly once.
        compose.onAllNodesWithText("Bitte gib eine gültige E-Mail-Adresse ein.").assertCountEquals(1)
        compose.onNodeWithText("SENDEN").assertIsNotEnabled()
        // performTextInput appends rather than replaces, so adding the missing ending makes the
        // address valid and enables sending.
        compose.onNodeWithText("E-Mail").performTextInput(".example")
        compose.onNodeWithText("SENDEN").assertIsEnabled()
    }

    @Test
    fun showsTheReceiversRefusal() {
        // The URL is changed after the activity has started. The send still uses it, so the URL is
        // read at send time, and the server answers this unknown path with 404.
        System.setProperty("studio.message.url", StationServer.baseUrl + "/studio/elsewhere")
        fillForm("jane@listener.example")
        compose.onNodeWithText("SENDEN").performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.message()?.startsWith("Die Nachricht konnte nicht gesendet werden (404") == true }
        // A refused send keeps the message in the form.
        assertEquals("Bitte spielt mehr Jazz", viewModel.message)
    }

    @Test
    fun addsChosenImagesUpToTheLimitAndRemovesThem() {
        // chooseAttachment opens a list dialog on the UI thread, and its first item starts the
        // image picker.
        compose.runOnUiThread { viewModel.chooseAttachment() }
        latestDialog().listView.performItemClick(null, 0, 0) // "Bild auswählen"
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(3, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // Four images come back in one ClipData, one more than the picker's limit of 3.
        val chosen = (1..4).map { Uri.fromFile(folder.newFile("image$it.jpg")) }
        val clip = ClipData("images", arrayOf("image/*"), ClipData.Item(chosen[0])).apply { chosen.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idleUntil { viewModel.attachments.attachments.none { it is AttachmentItem.UploadingAttachment } }

        // Only three are kept, and with the limit reached adding is disabled; removing one enables
        // it again.
        compose.onAllNodesWithText("Bild").assertCountEquals(3)
        assertFalse(viewModel.attachments.isEnabled)
        compose.onAllNodesWithContentDescription("Remove attachment")[0].performClick()
        compose.onAllNodesWithText("Bild").assertCountEquals(2)
        assertTrue(viewModel.attachments.isEnabled)
    }

    @Test
    fun attachesAPhotoTakenWhileTheScreenWasRecreated() {
        compose.runOnUiThread { viewModel.chooseAttachment() }
        latestDialog().listView.performItemClick(null, 1, 1) // "Foto aufnehmen"
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        // The activity is recreated before the result arrives. The result is dispatched through
        // the new activity's result registry under the camera request's code, so the pending
        // request must outlive the old activity.
        compose.activityRule.scenario.recreate()
        compose.activityRule.scenario.onActivity { it.activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewModel.attachments.toString(), viewModel.attachments.attachments.any { it is AttachmentItem.PhotoAttachment })
    }

    private fun holdRecordButton() {
        compose.onNodeWithText("Record").performTouchInput { down(center) }
        // Advancing the compose clock by 600 ms between down and up makes the touch a hold rather
        // than a tap.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Record").performTouchInput { up() }
    }

    @Test
    fun recordsPlaysAndRemovesAVoiceMessage() {
        // Granted beforehand, so holding the button records directly instead of asking for the
        // permission.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The media player reports a 3000 ms duration for any source, so the recording can be
        // played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        holdRecordButton()
        assertTrue(viewModel.recordingState.value is AudioState.Recorded)

        compose.onNodeWithContentDescription("Play/Pause recorded audio").performClick()
        assertTrue((viewModel.recordingState.value as AudioState.Recorded).isPlaying)
        // Deleting returns the state to Default and brings the Record button back.
        compose.onNodeWithContentDescription("Delete audio").performClick()
        assertEquals(AudioState.Default, viewModel.recordingState.value)
        compose.onNodeWithText("Record").assertExists()
    }

    @Test
    fun opensTheAppSettingsWhenTheMicrophoneIsDenied() {
        holdRecordButton()
        // Without the permission, holding the button requests RECORD_AUDIO and nothing else.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Einstellungen öffnen"
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app's own details page through a package: URI.
        assertEquals("package:" + compose.activity.packageName, settings.dataString)
    }

    @Test
    fun showsTheMicrophoneInfoOnceGranted() {
        holdRecordButton()
        val request = shadowOf(compose.activity).lastRequestedPermission
        // A grant does not start recording. It shows an info dialog on how to record.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(latestDialog().message().startsWith("Halte die Aufnahmetaste gedrückt"))
    }

    @Test
    fun callsTheStudio() {
        compose.onNodeWithText("Studio anrufen").performClick()
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Uri.decode undoes any percent-encoding, so the plain dial string is compared.
        assertEquals("tel:+4930123456", Uri.decode(dial.dataString))
    }

    @Test
    fun keepsTheDraftOnLeavingUntilItIsDiscarded() {
        compose.onNodeWithText("Deine Nachricht").performTextReplacement("Ein Gruß")
        // Back is pressed on the UI thread; with an unsent message it asks whether to keep it.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Behalten"
        assertTrue(compose.activity.isFinishing)
        // Closing the scenario ends the first activity, so the next launch starts fresh and only
        // the stored draft carries over.
        compose.activityRule.scenario.close()

        ActivityScenario.launch(SendDalnoZaActivity::class.java).use { reopened ->
            shadowOf(Looper.getMainLooper()).idle()
            // On reopening, the stored draft raises a dialog, and its negative button carries on
            // with the draft, which restores the message.
            assertTrue(latestDialog().message().startsWith("Du hast noch eine ungesendete Nachricht"))
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // go on with it
            reopened.onActivity { activity ->
                assertEquals("Ein Gruß", ViewModelProvider(activity)[DalnoZaViewModel::class.java].message)
                // Back asks again. This time the negative button discards the draft, which
                // finishes the activity and leaves no unsaved changes.
                activity.onBackPressedDispatcher.onBackPressed()
            }
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "Verwerfen"
            shadowOf(Looper.getMainLooper()).idle()
            reopened.onActivity { activity ->
                assertTrue(activity.isFinishing)
                assertFalse(ViewModelProvider(activity)[DalnoZaViewModel::class.java].hasUnsavedChanges())
            }
        }
    }
}
