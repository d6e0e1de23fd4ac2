package de.telbevex.android.app2.view.studio_message

/** The voice recording of a studio message (the screen's audioRecordingState). */
sealed class AudioState {
    /** Nothing recorded (or recording). */
    object Default : AudioState()
    data class Recorded(val isPlaying: Boolean, val durationMs: Int, val positionMs: Int) : AudioState()
    /** The recording went past the supported length, [durationMs]; it was dropped. */
    data class Error(val durationMs: Int) : AudioState()
}
