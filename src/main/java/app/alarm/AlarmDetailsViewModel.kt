/*
 * Edits one alarm. It loads the alarm named by the saved-state key "alarmId", or starts a new one
 * when "newAlarm" is set. Each editable value lives in Compose state, and saveAlarm writes them
 * all back through AlarmStore. The init block fills most state at once, but vibrate and the sound
 * list are set by a coroutine that reads the ringtone assets. The player's callback keeps
 * isPlaying in step with preview playback, which lets selectSound choose between stopping and
 * starting a preview; onCleared releases that player.
 */
package app.alarm

import storage.AlarmStore
import alarmdata.DayCodec
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import de.telbevex.android.app.alarmclock.AlarmRepository
import de.telbevex.android.app2.view.AMSApp
import java.util.Calendar
import data.SoundRepository
import media.SoundPlayer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AlarmDetailsViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val app = AMSApp.app

    private val tag = AlarmDetailsViewModel::class.java.simpleName
    private val alarmStore = AlarmStore(app)
    private val soundRepository = SoundRepository(app)
    private val timeOfDay = mutableStateOf(AlarmTime(0, 0))
    private val isPlaying = mutableStateOf(false)
    /**
     * The player reports each start and stop through mediaPlayingHandler, so isPlaying follows
     * actual playback rather than the taps.
     */
    private val ringtonePlayer: SoundPlayer =
        SoundPlayer(app, mediaPlayingHandler = { isToggled ->
            setPlaying(isToggled)
        })
    private val alarmSounds = mutableStateOf(listOf<AlarmRingtone>())
    private val vibrateEnabled = mutableStateOf(true)
    private val selectedSound = mutableStateOf<AlarmRingtone?>(null)
    private val selectedDays = mutableStateOf<List<AlarmWeekday>>(emptyList())
    private val alarmName = mutableStateOf("")
    private val isNewAlarm: Boolean = savedStateHandle.get<Boolean>("newAlarm") ?: false
    private val alarmId: Int? = savedStateHandle.get<Int>("alarmId")
    /**
     * Not editable on this screen: saveAlarm writes back the stored flag, or true for a new alarm.
     */
    private val alarmEnabled: Boolean

    val finished = MutableLiveData(false)

    init {
        val alarm = alarmId?.let {
            AlarmRepository.find(app, it)
        }

        alarmEnabled = alarm?.enabled ?: true
        // An id that finds no alarm, on an alarm that is not new, ends the screen through finished
        // and leaves every other value at its default.
        if (alarm == null && !isNewAlarm) {
            finished.value = true
        } else {
            val days: List<AlarmWeekday> = alarm?.daysOfWeek?.let(DayCodec::decode) ?: emptyList()
            setSelectedDays(days)
            setAlarmName(alarm?.label ?: "")

            // A new alarm defaults to five minutes from now; Calendar.add rolls the hour and day,
            // so 23:58 gives 00:03.
            val now = Calendar.getInstance()
            now.add(Calendar.MINUTE, 5)
            setTimeOfDay(
                AlarmTime(
                    hours = alarm?.hours ?: now.get(Calendar.HOUR_OF_DAY),
                    minutes = alarm?.minutes ?: now.get(Calendar.MINUTE)
                )
            )

            viewModelScope.launch {
                setVibrateEnabled(
                    alarm == null || alarm.vibrate
                )
                // A sound matches when its base name occurs anywhere in the stored URI string. The
                // first match in file-name order wins.
                val ringtoneUri = alarm?.ringtoneUri.toString()

                val ringtones = soundRepository.loadSounds()

                // Falls back to the last sound in file-name order when no file has the default
                // name.
                val defaultItem = ringtones.firstOrNull { it.isDefault() } ?: ringtones.last()
                val selectedRingtone = ringtones.firstOrNull {
                    ringtoneUri.contains(it.name)
                } ?: defaultItem

                setAlarmSounds(ringtones.map { AlarmRingtone(it) })
                setSelectedSound(
                    if (isNewAlarmFlag()) {
                        AlarmRingtone(defaultItem)
                    } else AlarmRingtone(selectedRingtone)
                )
            }


        }
    }

    fun setPlaying(isToggled: Boolean) {
        this.isPlaying.value = isToggled
    }


    fun stopPreview() {
        ringtonePlayer.stop()
    }

    /**
     * Adds the given day to the selected days, or removes it if already selected.
     */
    fun toggleDay(dayOfWeek: AlarmWeekday) {
        // Added days are appended, so the list keeps tap order; DayCodec.encode ignores order when
        // saving.
        setSelectedDays(
            if (getSelectedDays().contains(dayOfWeek)) {
                getSelectedDays().minus(dayOfWeek)
            } else getSelectedDays().plus(dayOfWeek)
        )
    }

    fun onVibrateChanged(vibrate: Boolean) {
        setVibrateEnabled(vibrate)
    }

    fun onNameChanged(newValue: String) {
        setAlarmName(newValue)

    }

    fun onHourChanged(hours: Int) {
        // Each field is replaced separately through copy; no range is checked here.
        setTimeOfDay(getTimeOfDay().copy(hours = hours))
    }

    fun onMinuteChanged(minutes: Int) {
        setTimeOfDay(getTimeOfDay().copy(minutes = minutes))
    }

    fun deleteAlarm() {
        alarmId?.let { alarmStore.delete(it) }
    }

    fun getAlarmName() = alarmName.value
    fun getAlarmSounds() = alarmSounds.value
    fun getSelectedSound() = selectedSound.value
    fun getSelectedDays() = selectedDays.value
    fun getTimeOfDay() = timeOfDay.value

    override fun onCleared() {
        super.onCleared()
        ringtonePlayer.release()
    }

    fun selectSound(alarmSound: AlarmRingtone) {
        // Choosing another sound selects it and previews it once. Choosing the selected sound
        // again stops its preview if one is playing, or else replays it.
        if (getSelectedSound() != alarmSound) {
            setSelectedSound(alarmSound)
            ringtonePlayer.play(alarmSound.ringtone.uri(), loop = false)
            ringtonePlayer.prepare()
        } else if (isPreviewing()) {
            ringtonePlayer.stop()
        } else {
            ringtonePlayer.play(alarmSound.ringtone.uri(), loop = false)
            ringtonePlayer.prepare()
        }
    }

    fun isNewAlarmFlag() = isNewAlarm
    fun isVibrating() = vibrateEnabled.value
    fun isPreviewing() = isPlaying.value

    fun saveAlarm() {
        val id = if (isNewAlarm) {
            val uri = AlarmRepository.insert(
                app, app.contentResolver, getTimeOfDay().hours, getTimeOfDay().minutes
            )
            // The new alarm's id is the second path segment of the URI that the insert returns,
            // parsed as an Int.
            uri.pathSegments[1].toInt()
        } else {
            // This branch is reached only for an existing alarm, which init found by alarmId.
            alarmId!!
        }
        val alarmUri = getSelectedSound()?.ringtone?.uri()?.toString()
        alarmStore.save(
            id,
            alarmEnabled,
            getTimeOfDay().hours,
            getTimeOfDay().minutes,
            getAlarmName(),
            isVibrating(),
            alarmUri,
            DayCodec.encode(getSelectedDays())
        )
    }

    fun setAlarmName(name: String) {
        alarmName.value = name
    }

    fun setVibrateEnabled(vibrate: Boolean) {
        vibrateEnabled.value = vibrate
    }

    fun setAlarmSounds(sounds: List<AlarmRingtone>) {
        alarmSounds.value = sounds
    }

    fun setSelectedSound(sound: AlarmRingtone?) {
        selectedSound.value = sound
    }

    fun setSelectedDays(days: List<AlarmWeekday>) {
        selectedDays.value = days
    }

    fun setTimeOfDay(time: AlarmTime) {
        timeOfDay.value = time
    }


}
