/*
 * Builds the alarm editing screen from plain values and callbacks, so the caller owns all alarm
 * state and every user action goes back out through a lambda. AlarmOverviewScreen lays out a
 * scrolling column with the time picker, a weekday summary, seven circular day toggles, the sound
 * and description rows and an optional delete button, with save and close in the top bar. The
 * weekday summary comes from alarmDaysText, and both it and the day toggles use getDayNameResId to
 * turn an AlarmWeekday into its localized name. AlarmSettingLine and DaySwitcher hold no alarm
 * state; DaySwitcher keeps only animated colour state.
 */
package app.alarm

import androidx.annotation.StringRes
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.theme.DayBackgroundColor
import app.theme.DayLabelColor
import app.theme.SecondaryTextColor
import app.ui.BasicTopBar

/**
 * Horizontal inset shared by the heading, day row, dividers and setting lines, so their edges line
 * up.
 */
private val defaultPadding = 20.dp

/**
 * Time picker screen
 *
 * @param hours Hours of the alarm time
 * @param minutes Minutes of the alarm time
 * @param isDefaultSound Wether or not the alarm uses the default sounds
 * @param ringtone Optional selected ringtone
 * @param onHoursChanged Called wenn the hours change
 * @param onMinutesChanged Called wenn the minutes change
 * @param alarmDescription Description of the alarm
 * @param selectedDays Where this alarm should be enabled
 * @param allowDeleting Show the section for deleting the alarm?
 * @param toggleDay Function to set if a day should be in [selectedDays] or not
 * @param onChooseAlarmSound Function for selecting alarm sounds
 * @param onEditAlarmDescription Set the alarms description
 * @param onSaveAlarm Function for save the alarm
 * @param onDeleteAlarm Called when the alarm should be deleted
 * @param onClose Finish this screen
 */
@Composable
fun AlarmOverviewScreen(
    hours: Int,
    minutes: Int,
    isDefaultSound: Boolean,
    ringtone: AlarmRingtone?,
    onHoursChanged: (Int) -> Unit,
    onMinutesChanged: (Int) -> Unit,
    alarmDescription: String,
    selectedDays: List<AlarmWeekday>,
    allowDeleting: Boolean,
    toggleDay: (AlarmWeekday) -> Unit,
    onChooseAlarmSound: () -> Unit,
    onEditAlarmDescription: () -> Unit,
    onSaveAlarm: () -> Unit,
    onDeleteAlarm: () -> Unit,
    onClose: () -> Unit
) {
    // With systemBars insets the scaffold reports the status and navigation bar space as
    // contentPadding, which the column below applies before scrolling.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            BasicTopBar(
                titleRes = R.string.alarm_set_alarm,
                showBack = true,
                actions = {
                    TextButton(onClick = onSaveAlarm) {
                        Text(text = stringResource(R.string.alarm_save))
                    }
                },
                onClose = onClose
            )
        }
    ) { contentPadding ->
        val allDays = AlarmWeekday.values()
        // Recomputed on every recomposition from selectedDays; a new string is what triggers the
        // Crossfade further down.
        val daysText = alarmDaysText(selectedDays)
        // Padding comes before verticalScroll, so the scrolled content stays inside the insets
        // instead of sliding under the system bars.
        Column(
            Modifier
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .fillMaxSize()
        ) {
            Spacer(Modifier.height(20.dp))

            // clipToBounds stops anything the picker draws from spilling over the neighbouring
            // rows.
            TimePicker(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .clipToBounds(),
                hours,
                minutes,
                onHoursChanged,
                onMinutesChanged
            )
            Spacer(Modifier.height(10.dp))

            Text(
                text = stringResource(R.string.alarm_days),
                modifier = Modifier.padding(horizontal = defaultPadding),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            // Keyed on the summary string, so toggling a day fades the old and new text over each
            // other instead of swapping them instantly.
            Crossfade(targetState = daysText) { text ->
                Text(text = text, modifier = Modifier.padding(horizontal = defaultPadding))
            }
            Spacer(Modifier.height(10.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = defaultPadding)
            ) {
                val daySpacing = 3.dp
                // maxWidth here is the row width after the horizontal padding. For example, 320 dp
                // gives (320 - 18) / 7 ≈ 43.1 dp. A width of 360 dp gives 48.9 dp, which is capped
                // at 45. Below 263 dp the size stays at 35, and the seven switchers with their
                // gaps need more width than there is.
                BoxWithConstraints {
                    // The seven switchers share the available width, each between 35 and 45 dp
                    val switcherSize = ((maxWidth - daySpacing * 6) / 7)
                        .coerceAtLeast(35.dp)
                        .coerceAtMost(45.dp)

                    // Centered arrangement places any spare width, left over when the size is
                    // capped at 45 dp, evenly on both sides.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // A spacer goes before every day except the first, which gives exactly six
                        // gaps to match daySpacing * 6 in the size formula; days appear in the
                        // enum's declaration order.
                        allDays.forEachIndexed { index, day ->
                            if (index != 0) Spacer(Modifier.width(daySpacing))
                            // The label is the first character of the localized day name, so every
                            // switcher shows a single letter.
                            DaySwitcher(
                                size = switcherSize,
                                label = stringResource(day.getDayNameResId()).first().uppercaseChar(),
                                selected = selectedDays.contains(day),
                                onClick = { toggleDay(day) }
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            Divider(Modifier.padding(horizontal = defaultPadding))

            // With the default sound the localized default label wins regardless of ringtone;
            // otherwise the ringtone's name is shown, or an empty value when either ringtone level
            // is null.
            val ringtoneTitle = if (isDefaultSound) {
                stringResource(R.string.alarm_default_sound)
            } else {
                ringtone?.ringtone?.name ?: ""
            }
            // Only the sound row passes a subtitle, so it is the only setting line with the
            // explanatory text beneath it.
            AlarmSettingLine(
                title = stringResource(R.string.alarm_sound),
                value = ringtoneTitle,
                subtitle = stringResource(R.string.alarm_choose_sound_info),
                onClick = onChooseAlarmSound
            )

            Divider(Modifier.padding(horizontal = defaultPadding))

            AlarmSettingLine(
                title = stringResource(R.string.alarm_title),
                value = alarmDescription,
                onClick = onEditAlarmDescription
            )

            Divider(Modifier.padding(horizontal = defaultPadding))

            // The spacer and the button both sit inside the condition, so without deleting the
            // dividers run straight into the bottom spacer.
            if (allowDeleting) {
                Spacer(Modifier.height(30.dp))
                // The 1 dp error-coloured border sets the destructive action apart while the
                // button keeps its default colours.
                Button(
                    onClick = onDeleteAlarm,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    elevation = ButtonDefaults.elevation(),
                    shape = RoundedCornerShape(20.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colors.error)
                ) {
                    Text(text = stringResource(R.string.alarm_delete))
                }
            }

            // Bottom spacer keeps the last element off the end of the scroll area.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Line in settings for a alarm
 *
 * @param title Title of the setting
 * @param value What is selected currently
 * @param subtitle Optional subtitle to this setting
 * @param onClick Function called wenn this should be selected
 */
@Composable
private fun AlarmSettingLine(
    title: String,
    value: String,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch target includes the padded margin around the
    // text.
    Column(
        Modifier
            .clickable { onClick() }
            .padding(
                start = defaultPadding,
                top = 13.dp,
                end = defaultPadding,
                bottom = 13.dp
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title has no weight, so it keeps its natural width and the value row takes only
            // what is left.
            Text(text = title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.width(15.dp))
            // weight(1f) gives the value the remaining width after the title and spacer, and it is
            // right-aligned and cut to one ellipsized line so a long description cannot push the
            // title aside.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = SecondaryTextColor,
                fontSize = 15.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // A null subtitle adds neither the gap nor the text, so the line keeps a compact height.
        subtitle?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth(),
                color = SecondaryTextColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
        }
    }
}

/**
 * Day switcher composable to switch a single day
 *
 * @param size The size of the component
 * @param label Shown label
 * @param selected if a day is selected
 * @param onClick Called when the button is clicked
 */
@Composable
private fun DaySwitcher(
    size: Dp = 40.dp,
    label: Char,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each colour animates toward its new target when selected flips; reading value during
    // composition recomposes the button on every animation frame.
    val contentColor = animateColorAsState(
        if (selected) Color.White else DayLabelColor
    )
    val backgroundColor = animateColorAsState(
        if (selected) MaterialTheme.colors.primary.copy(alpha = 0.7f) else DayBackgroundColor
    )
    val borderColor = animateColorAsState(
        if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface
    )

    // Zero content padding hands the full circle to the label box; with the default text button
    // padding a 35 dp circle would leave little room for the letter.
    TextButton(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        border = BorderStroke(1.dp, borderColor.value),
        colors = ButtonDefaults.textButtonColors(backgroundColor = backgroundColor.value),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The box fills the whole button so that centre alignment puts the letter in the middle of
        // the circle.
        Box(modifier = Modifier.fillMaxSize()) {
            Text(
                text = label.uppercase(),
                modifier = Modifier.align(Alignment.Center),
                color = contentColor.value,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@StringRes
private fun AlarmWeekday.getDayNameResId(): Int = when (this) {
    AlarmWeekday.MON -> R.string.days_mon
    AlarmWeekday.TUE -> R.string.days_tue
    AlarmWeekday.WED -> R.string.days_wed
    AlarmWeekday.THU -> R.string.days_thu
    AlarmWeekday.FRI -> R.string.days_fri
    AlarmWeekday.SAT -> R.string.days_sat
    AlarmWeekday.SUN -> R.string.days_sun
}

/**
 * Text describing on which days the alarm is enabled
 */
@Composable
fun alarmDaysText(
    selectedDays: List<AlarmWeekday>
): String {
    // Gives both the full day count for the every-day check and the fixed week order for the
    // listed days.
    val allDays = AlarmWeekday.values()
    // Example: selectedDays [FRI, MON] is filtered over allDays, which yields MON then FRI in week
    // order; each localized name is cut to two characters and joined, giving something like "Mo,
    // Fr".
    return when {
        // No selected days shows the localized off text instead of an empty list.
        selectedDays.isEmpty() -> stringResource(R.string.misc_off)
        // Only the sizes are compared, so any list of seven entries counts as every day, even if
        // some of them repeat.
        selectedDays.size == allDays.size -> stringResource(R.string.quiz_condition_every_x_times_every)
        else -> allDays
            .filter { selectedDays.contains(it) }
            .map { stringResource(it.getDayNameResId()) }
            .joinToString(", ") { dayName -> dayName.take(2) }
    }
}
