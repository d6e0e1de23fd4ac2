/*
 * Hosts a Compose message form and connects it to DalnoZaViewModel, which holds the form fields,
 * attachments, recording state and sending flag. User actions in the screen either call the view
 * model directly or go through activity helpers that need an Activity: permission requests, system
 * pickers, camera capture, the dialer and dialogs. The view model sends requests back as UiEvents
 * through a LiveData stream, and handleUiEvent turns each one into a dialog, a toast or a picker.
 * Captured photos and videos go to files created before the camera starts, and their paths survive
 * recreation through the saved state. Back presses and the close action both go through
 * confirmExit.
 */
package de.telbevex.android.app2.view.studio_message

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.common.BaseActivity
import de.telbevex.android.app2.view.studio_message.DalnoZaViewModel.UiEvent
import media.MediaFiles
import ui.AppScaffold
import dalnoza.MediaPicker
import app.dalnoza.ui.DalnoZaScreen
import java.io.File

class SendDalnoZaActivity : BaseActivity() {

    private val tag: String = SendDalnoZaActivity::class.java.simpleName

    /**
     * The viewModels() delegate scopes the view model to this activity, so form state outlives
     * configuration changes while the activity is recreated.
     */
    private val viewModel: DalnoZaViewModel by viewModels()

    /**
     * These hold the target file between launching the camera and receiving its result. They are
     * kept in the saved state, as the activity may be recreated while the camera app is open.
     */
    private var photoFile: File? = null
    private var videoFile: File? = null

    /**
     * Gets the result of requestAudioPermission. A grant shows the microphone info dialog. A
     * denial while the system still suggests a rationale offers to ask again. Any other denial
     * sends the user to the app's settings page, because the request dialog can no longer help
     * there.
     */
    private val audioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val showRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)

            when {
                isGranted -> handleUiEvent(UiEvent.ShowInfo)

                showRationale -> {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.audio_permission_denied_title)
                        .setMessage(R.string.audio_permission_rationale_message)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            requestAudioPermission()
                        }
                        .show()
                }

                else -> {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.audio_permission_permanently_denied_title)
                        .setMessage(R.string.audio_permission_permanently_denied_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.open_settings) { _, _ ->
                            openAppSettings()
                        }
                        .show()
                }
            }
        }

    /**
     * Built at field initialisation with this activity. Its two callbacks pass picked URIs to the
     * view model, just as the fallback launchers below do.
     */
    private val mediaPicker = MediaPicker(
        activity = this,
        onImagesAdded = { uris -> viewModel.addImages(uris) },
        onVideosAdded = { uris -> viewModel.addVideos(uris) }
    )

    /**
     * Fallback used by pickImage when the system photo picker is unavailable. A cancelled pick
     * gives an empty list, which is ignored.
     */
    private val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.addImages(uris)
        }
    }

    private val videoPickerLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.addVideos(uris)
        }
    }

    /**
     * TakePicture writes into the URI made from photoFile in capturePhoto. The file is attached
     * only when the camera reports success.
     */
    private val photoCaptureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && photoFile != null) {
            viewModel.attachPhoto(photoFile!!)
        }
        // Cleared on every outcome, so a later save of instance state does not keep a path from a
        // finished capture.
        photoFile = null
    }

    private val videoCaptureLauncher = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        if (success && videoFile != null) {
            viewModel.attachVideo(videoFile!!)
        }
        videoFile = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key gives null, so a fresh start and a recreation with no capture in progress
        // both leave the field null.
        photoFile = savedInstanceState?.getString("photoFile")?.let(::File)
        videoFile = savedInstanceState?.getString("videoFile")?.let(::File)

        // Each delivered event is consumed after it is handled, even a null one, so the same event
        // is not handled again when the observer next receives the stored value.
        viewModel.uiEvents.observe(this) { event ->
            event?.let { handleUiEvent(it) }
            viewModel.consumeUiEvent()
        }

        // isEnabled is the inverse of isSending, so the form is locked while a send is in
        // progress.
        setContent {
            AppScaffold(showToolbar = false) {
                DalnoZaScreen(
                    // Status
                    isSending = viewModel.isSending,
                    isEnabled = !viewModel.isSending,
                    // Formulardaten
                    userName = viewModel.name,
                    onUserNameChange = viewModel::changeName,
                    email = viewModel.email,
                    onEmailChange = viewModel::changeEmail,
                    onEmailFocusLost = viewModel::validateEmail,
                    phone = viewModel.phone,
                    onPhoneChange = viewModel::changePhone,
                    homeAddress = viewModel.address,
                    onHomeAddressChange = viewModel::changeAddress,
                    messageToStudio = viewModel.message,
                    onMessageToStudioChange = viewModel::changeMessage,
                    isTermsOfUseAccepted = viewModel.termsAccepted,
                    onTermsOfUseAcceptChange = viewModel::acceptTerms,
                    isDataPolicyAccepted = viewModel.dataPolicyAccepted,
                    onDataPolicyAcceptChange = viewModel::acceptDataPolicy,
                    onSendMessage = { viewModel.send() },
                    onCallToStudio = { dialPhone() },
                    isSendEnabled = viewModel.isSendEnabled,
                    mediaAttachmentsState = viewModel.attachments,
                    onAddAttachment = viewModel::chooseAttachment,
                    onAttachmentRemove = viewModel::removeAttachment,
                    audioRecordingState = viewModel.recordingState.value,
                    onAudioRecordingClick = {
                        if (!hasAudioPermission()) {
                            showPermissionDeniedDialog()
                        } else {
                            requestAudioPermission()
                        }
                    },
                    onStartAudioRecording = {
                        if (hasAudioPermission()) {
                            viewModel.startRecording()
                        } else {
                            requestAudioPermission()
                        }
                    },
                    onFinishAudioRecording = { viewModel.stopRecording() },
                    onPlayStateChange = { playing -> viewModel.toggleRecording(playing) },
                    onRemoveAudioRecording = viewModel::removeRecording,
                    onClose = { confirmExit() }
                )
            }
        }

        // Modern back handling
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null path is stored as null, and onCreate then restores it as a null field.
        outState.putString("photoFile", photoFile?.path)
        outState.putString("videoFile", videoFile?.path)
    }

    private fun hasAudioPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestAudioPermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.RECORD_AUDIO)

        // The outcome arrives in the audioPermissionLauncher callback, not here.
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun openAppSettings() {
        // Opens the system details page for this package, where the user can grant a permission
        // that can no longer be requested in-app.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this).setMessage(R.string.audio_permission_denied_long).setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun dialPhone() {
        val number = getString(R.string.studio_phone)
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call, so no call permission is needed.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
    }

    private fun handleUiEvent(event: UiEvent) {

        when (event) {
            is UiEvent.AttachmentChoice -> {
                // The array order must match the indices in the click handler below (0 pick image,
                // 1 capture photo, 2 pick video, 3 capture video). Reordering one without the
                // other opens the wrong action.
                val options = arrayOf(
                    getString(R.string.choose_image),
                    getString(R.string.capture_image),
                    getString(R.string.choose_video),
                    getString(R.string.capture_video)
                )
                AlertDialog.Builder(this).setItems(options) { _, which ->
                    when (which) {
                        // event.maxItems is passed on as the maximum number of items to pick.
                        0 -> pickImage(event.maxItems)
                        1 -> capturePhoto()
                        2 -> pickVideo(event.maxItems)
                        3 -> captureVideo()
                    }
                }.setNegativeButton(R.string.cancel, null).show()
            }
            // The dismiss listener finishes the activity however the dialog is closed, whether by
            // OK, back or a touch outside.
            UiEvent.ShowNotice ->
                AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.message_private_details_hint)
                    .setPositiveButton(R.string.ok, null).setOnDismissListener { finish() }.show()

            // Only "yes" clears the draft. "No" just closes the dialog.
            UiEvent.ConfirmResetDraft ->
                AlertDialog.Builder(this).setTitle(R.string.studio_message).setMessage(R.string.message_charge_warning)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        viewModel.clearDraft()
                    }.setNegativeButton(R.string.no, null).show()

            UiEvent.ShowToast -> {
                Toast.makeText(this, R.string.studio_message_abort_success, Toast.LENGTH_SHORT).show()
            }

            // Also raised by the permission callback when audio permission is granted.
            UiEvent.ShowInfo ->
                AlertDialog.Builder(this).setTitle(R.string.studio_message).setMessage(R.string.microphone_info)
                    .setPositiveButton(R.string.ok, null).show()

            is UiEvent.ShowErrorMessage ->
                AlertDialog.Builder(this).setTitle(R.string.studio_message)
                    .setMessage(getString(R.string.studio_message_abort_error, event.message))
                    .setPositiveButton(R.string.ok, null).show()
        }

    }

    /**
     * Only the MediaPicker path receives maxItems. The fallback launcher takes just a MIME type.
     */
    private fun pickImage(maxItems: Int) {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) mediaPicker.openImagePicker(maxItems)
        else imagePickerLauncher.launch("image/*")
    }

    private fun pickVideo(maxItems: Int) {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) mediaPicker.openVideoPicker(maxItems)
        else videoPickerLauncher.launch("video/*")
    }

    /**
     * The file is created and stored in the field before launch, so the result callback and
     * onSaveInstanceState can find it. The authority must match a FileProvider declared for this
     * app, or getUriForFile throws.
     */
    private fun captureVideo() {
        videoFile = MediaFiles.createVideoFile(this)
        val uri = FileProvider.getUriForFile(this, packageName + ".provider", videoFile!!)
        videoCaptureLauncher.launch(uri)
    }

    /**
     * Same order as captureVideo: create the file, keep it in photoFile, wrap it in a content URI
     * and hand it to the camera.
     */
    private fun capturePhoto() {
        photoFile = MediaFiles.createPhotoFile(this)
        val uri = FileProvider.getUriForFile(this, packageName + ".provider", photoFile!!)
        photoCaptureLauncher.launch(uri)
    }

    /**
     * With no unsaved changes, the activity closes at once and no dialog is shown.
     */
    private fun confirmExit() {
        if (!viewModel.hasUnsavedChanges()) {
            finish()
            return
        }

        // The positive button finishes and leaves the view model's draft untouched. The negative
        // button calls discardDraft first and then finishes.
        AlertDialog.Builder(this).setTitle(R.string.dialog_exit_without_send_title)
            .setMessage(R.string.dialog_exit_without_send_message)
            .setPositiveButton(R.string.dialog_exit_send) { _, _ ->
                finish()
            }.setNegativeButton(R.string.dialog_exit_dismiss) { _, _ ->
                viewModel.discardDraft()
                finish()
            }.show()
    }
}
