/*
 * Holds the studio message form as Compose state for the screen. The fields are read from a
 * private preferences draft when the view model is built and written back in onCleared. One-off
 * requests to the screen go through a LiveData of UiEvent. Chosen media is copied into app files
 * on the IO dispatcher, with a placeholder item swapped for the result when the copy ends. The
 * voice note is recorded with MediaRecorder and played back with a MediaPlayer whose position is
 * polled. send posts everything as a multipart form with OkHttp and clears the draft on success.
 */
package de.telbevex.android.app2.view.studio_message

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.util.Patterns
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.dalnoza.ui.EmailFieldState
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.AttachmentItem.FileAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.ImageAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.PendingAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.PhotoAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.UploadingAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.VideoAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.MediaFiles
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/**
 * The studio message form: the fields, attachments and voice recording, kept as a draft between
 * visits (contact details always; the message until it is sent or discarded), and the sending.
 */
class DalnoZaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * consumeUiEvent resets the value to null, and observers receive that null too, so they must
     * skip it. Otherwise LiveData hands the last event again to an observer that becomes active.
     */
    sealed class UiEvent {
        /** Asks how to add attachments; [maxItems] is how many more may be added. */
        data class AttachmentChoice(val maxItems: Int) : UiEvent()
        object ShowNotice : UiEvent()
        object ConfirmResetDraft : UiEvent()
        object ShowToast : UiEvent()
        object ShowInfo : UiEvent()
        data class ShowErrorMessage(val message: String) : UiEvent()
    }

    private val app: Application get() = getApplication()
    /**
     * Private preferences file holding the draft. The initializers below read it, and only
     * onCleared writes it.
     */
    private val draft = application.getSharedPreferences("studio_message_draft", Context.MODE_PRIVATE)

    private val events = MutableLiveData<UiEvent?>()
    val uiEvents: LiveData<UiEvent?> = events

    /**
     * These are Compose snapshot state, so composables that read them recompose when they change.
     * Writes go through the change and accept methods. The text fields start from the saved draft,
     * or an empty string when a key is absent. The two consents always start unchecked, because
     * they are never saved.
     */
    var isSending by mutableStateOf(false); private set
    var name by mutableStateOf(draft.getString("name", "")!!); private set
    /**
     * The error flag starts off. changeEmail turns it off again on every edit, so the error
     * disappears while typing until validateEmail runs again.
     */
    var email by mutableStateOf(EmailFieldState(draft.getString("email", "")!!, false)); private set
    var phone by mutableStateOf(draft.getString("phone", "")!!); private set
    var address by mutableStateOf(draft.getString("address", "")!!); private set
    var message by mutableStateOf(draft.getString("message", "")!!); private set
    var termsAccepted by mutableStateOf(false); private set
    var dataPolicyAccepted by mutableStateOf(false); private set
    /**
     * Each saved line has the form "mime path", as onCleared writes it. Splitting at the first
     * space only keeps a path with spaces whole: "image/jpeg /files/a b.jpg" gives image/jpeg and
     * /files/a b.jpg. Entries whose file no longer exists are dropped, and every restored item
     * becomes a FileAttachment.
     */
    var attachments by mutableStateOf(MediaAttachmentsState(draft.getString("attachments", "")!!.lines().filter { it.isNotEmpty() }
        .map { it.split(' ', limit = 2).let { (mime, path) -> FileAttachment(File(path), mime) } }.filter { it.file.exists() }, MAX_ATTACHMENTS))
        private set

    /**
     * A saved recording is restored only while its file exists. Its length comes from
     * recording_ms, and playback starts at position 0.
     */
    private var recordingFile = draft.getString("recording", null)?.let(::File)?.takeIf { it.exists() }
    private val recording = mutableStateOf(recordingFile?.let { AudioState.Recorded(false, draft.getInt("recording_ms", 0), 0) } ?: AudioState.Default)
    val recordingState: State<AudioState> = recording
    private var recorder: MediaRecorder? = null
    private var recordingStart = 0L
    private var player: MediaPlayer? = null
    val isRecording get() = recorder != null

    /** Name, a valid e-mail address, a message and both consents; no attachment still being copied. */
    val isSendEnabled: Boolean
        get() = !isSending && name.isNotBlank() && isValidEmail(email.text) && message.isNotBlank() && termsAccepted &&
            dataPolicyAccepted && attachments.attachments.none { it is UploadingAttachment || it is PendingAttachment }

    /**
     * If an earlier visit left a message, attachment or recording behind, the screen is asked
     * about resetting it as soon as the view model exists.
     */
    init {
        if (hasUnsavedChanges()) events.value = UiEvent.ConfirmResetDraft
    }

    fun consumeUiEvent() {
        // Setting null only when an event is pending avoids notifying observers for nothing.
        if (events.value != null) events.value = null
    }

    fun changeName(text: String) { name = text }
    fun changeEmail(text: String) { email = EmailFieldState(text, false) }
    fun changePhone(text: String) { phone = text }
    fun changeAddress(text: String) { address = text }
    fun changeMessage(text: String) { message = text }
    fun acceptTerms(accepted: Boolean) { termsAccepted = accepted }
    fun acceptDataPolicy(accepted: Boolean) { dataPolicyAccepted = accepted }

    /** Shows the e-mail error once the user leaves a field that holds no valid address. */
    fun validateEmail() { email = email.copy(isError = email.text.isNotEmpty() && !isValidEmail(email.text)) }

    private fun isValidEmail(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /**
     * With one attachment present, the choice allows MAX_ATTACHMENTS - 1 = 2 more.
     */
    fun chooseAttachment() { events.value = UiEvent.AttachmentChoice(MAX_ATTACHMENTS - attachments.attachments.size) }

    /**
     * Images use an UploadingAttachment placeholder and videos a PendingAttachment. Either one
     * keeps isSendEnabled false until it is replaced. The video thumbnail is taken inside the
     * copy, on the IO dispatcher.
     */
    fun addImages(uris: List<Uri>) = copyIn(uris, ".jpg", ::UploadingAttachment, ::ImageAttachment)

    fun addVideos(uris: List<Uri>) = copyIn(uris, ".mp4", ::PendingAttachment) { VideoAttachment(it, thumbnail(it)) }

    /**
     * inSampleSize 8 decodes one eighth of each side, so a 4000×3000 photo becomes 500×375 for the
     * preview. The file itself is sent unchanged. Once the limit is reached, add ignores the item.
     */
    fun attachPhoto(file: File) = add(PhotoAttachment(file, BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 8 })))

    fun attachVideo(file: File) = add(VideoAttachment(file, thumbnail(file)))

    fun removeAttachment(item: AttachmentItem) {
        attachments = attachments.copy(attachments = attachments.attachments - item)
        item.file.delete()
    }

    /** Copies each chosen item into the app's files (as many as still fit), showing [placeholder] meanwhile. */
    private fun copyIn(uris: List<Uri>, suffix: String, placeholder: (File) -> AttachmentItem, done: (File) -> AttachmentItem) =
        uris.take(MAX_ATTACHMENTS - attachments.attachments.size).forEach { uri ->
            val file = MediaFiles.createFile(app, suffix)
            // The number to copy is computed once, before any placeholder is added: with 2
            // attachments and 3 chosen items, only 1 is copied. Each placeholder is added right
            // away, so the list and isSendEnabled see it before its copy starts.
            val pending = placeholder(file).also(::add)
            viewModelScope.launch {
                val item = withContext(Dispatchers.IO) {
                    // Any failure, including a null stream from the resolver, gives null instead
                    // of an item.
                    runCatching { app.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } } }
                        .map { done(file) }.getOrNull()
                }
                // The placeholder is found by equality. It is replaced by the finished item, or
                // removed when the copy failed. attachments is read after the suspension, so
                // additions and removals made in the meantime are kept.
                attachments = attachments.copy(attachments = attachments.attachments.mapNotNull { if (it == pending) item else it })
            }
        }

    private fun add(item: AttachmentItem) {
        if (attachments.isEnabled) attachments = attachments.copy(attachments = attachments.attachments + item)
    }

    /**
     * Takes one frame of the video for a preview. The retriever is released even on failure, and
     * any exception gives a null thumbnail.
     */
    private fun thumbnail(file: File) = runCatching {
        MediaMetadataRetriever().run { try { setDataSource(file.path); frameAtTime } finally { release() } }
    }.getOrNull()

    fun startRecording() {
        // Does nothing while a recording runs. Otherwise any earlier recording and its player are
        // dropped first, because only one recording is kept.
        if (recorder != null) return
        removeRecording()
        val file = MediaFiles.createFile(app, ".m4a")
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // and prepare before start.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.path)
            prepare()
            start()
        }
        recordingFile = file
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
        // duration measured in stopRecording follows real time.
        recordingStart = SystemClock.elapsedRealtime()
    }

    fun stopRecording() {
        val recorder = recorder ?: return
        // Clearing the field before stop means isRecording turns false even when stop throws.
        this.recorder = null
        val duration = (SystemClock.elapsedRealtime() - recordingStart).toInt()
        // stop() throws when nothing was recorded yet
        val recorded = runCatching { recorder.stop() }.isSuccess
        recorder.release()
        // A start at 10 000 ms and a stop at 135 000 ms give 125 000 ms, which is over
        // MAX_RECORDING_MS. The file is deleted and the state shows the limit as an Error. When
        // stop failed, the file is deleted and the state returns to Default.
        when {
            !recorded -> removeRecording()
            duration > MAX_RECORDING_MS -> removeRecording().also { recording.value = AudioState.Error(MAX_RECORDING_MS) }
            else -> recording.value = AudioState.Recorded(false, duration, 0)
        }
    }

    /** Plays the recording from where it stood, or pauses it. */
    fun toggleRecording(play: Boolean) {
        // Does nothing unless a recording exists.
        val state = recording.value as? AudioState.Recorded ?: return
        if (!play) {
            player?.pause()
            recording.value = state.copy(isPlaying = false)
            return
        }
        // One player is made per recording and kept, so playing after a pause resumes where it
        // stopped. On completion, stopPlayer releases it and sets the shown position back to 0.
        val player = player ?: MediaPlayer().apply {
            setDataSource(recordingFile!!.path)
            prepare()
            setOnCompletionListener { stopPlayer() }
        }.also { player = it }
        player.start()
        // Publishes the position every 200 ms. The loop ends when playback pauses or completes, or
        // when the field no longer holds this same player object.
        viewModelScope.launch {
            while (this@DalnoZaViewModel.player === player && player.isPlaying) {
                recording.value = state.copy(isPlaying = true, positionMs = player.currentPosition)
                delay(200)
            }
        }
    }

    private fun stopPlayer() {
        player?.release()
        player = null
        (recording.value as? AudioState.Recorded)?.let { recording.value = it.copy(isPlaying = false, positionMs = 0) }
    }

    /**
     * With no recording present, it only resets the state to Default.
     */
    fun removeRecording() {
        stopPlayer()
        recordingFile?.delete()
        recordingFile = null
        recording.value = AudioState.Default
    }

    /** Something that would be lost: a message, an attachment or a recording. */
    fun hasUnsavedChanges() = message.isNotBlank() || attachments.attachments.isNotEmpty() || recordingFile != null

    /** Empties the message, its attachments and recording; the contact details stay. */
    fun clearDraft() {
        message = ""
        // Each removal deletes the copied file. The loop walks the list taken before it started,
        // and removeAttachment replaces the state's list instead of changing that one.
        attachments.attachments.forEach(::removeAttachment)
        removeRecording()
    }

    fun discardDraft() = clearDraft()

    fun send() {
        // Returns without sending unless isSendEnabled holds, which also blocks a second send
        // while isSending is true.
        if (!isSendEnabled) return
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", name)
            .addFormDataPart("email", email.text).addFormDataPart("phone", phone)
            .addFormDataPart("address", address).addFormDataPart("message", message)
        // Each attachment goes as a part named attachment, with its file name and stored MIME
        // type. A recording goes as audio/mp4, matching the MPEG-4 file startRecording writes.
        attachments.attachments.forEach { form.addFormDataPart("attachment", it.file.name, it.file.asRequestBody(it.mimeType.toMediaType())) }
        recordingFile?.let { form.addFormDataPart("audio", it.name, it.asRequestBody("audio/mp4".toMediaType())) }
        // When the system property studio.message.url is set, it replaces the URL resource.
        val request = Request.Builder().url(System.getProperty("studio.message.url") ?: app.getString(R.string.studio_message_url))
            .post(form.build()).build()
        isSending = true
        viewModelScope.launch {
            val error = withContext(Dispatchers.IO) {
                runCatching {
                    // A response outside the 2xx range becomes an IOException with its code and
                    // body, such as "500: …". Its message reaches ShowErrorMessage, and network
                    // errors take the same path.
                    OkHttpClient().newCall(request).execute().use { if (!it.isSuccessful) throw IOException("${it.code}: ${it.body?.string()}") }
                }.exceptionOrNull()
            }
            // The launch runs on the main dispatcher, so the state and LiveData are set on the
            // main thread once the IO work returns.
            isSending = false
            if (error != null) {
                events.value = UiEvent.ShowErrorMessage(error.message ?: error.toString())
            } else {
                // Only success clears the draft and then sets two events one after the other.
                // After a failure the draft stays for another try.
                clearDraft()
                events.value = UiEvent.ShowToast
                events.value = UiEvent.ShowNotice
            }
        }
    }

    override fun onCleared() {
        // Stopping a running recording first lets one under the limit be kept in the draft.
        stopRecording()
        player?.release()
        // Writes each attachment in the "mime path" form that the attachments initializer parses
        // back.
        draft.edit().putString("name", name).putString("email", email.text).putString("phone", phone)
            .putString("address", address).putString("message", message)
            .putString("attachments", attachments.attachments.joinToString("\n") { "${it.mimeType} ${it.file.path}" })
            .putString("recording", recordingFile?.path)
            .putInt("recording_ms", (recording.value as? AudioState.Recorded)?.durationMs ?: 0).apply()
    }

    companion object {
        /**
         * The same limit caps the attachment choice, the copy count and MediaAttachmentsState.
         */
        const val MAX_ATTACHMENTS = 3
        /**
         * Two minutes, in milliseconds.
         */
        const val MAX_RECORDING_MS = 120_000
    }
}
