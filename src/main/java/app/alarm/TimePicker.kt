/*
 * Builds a 24-hour time picker from two Android NumberPicker widgets, hours 0 to 23 and minutes 0
 * to 59, hosted through AndroidView. The caller owns the time: incoming hours and minutes are
 * copied into the widgets on each recomposition, and user scrolling is reported back through the
 * callbacks. TimePicker stacks the pickers, a centered colon and a canvas overlay in one Box,
 * drawing them in that order so the overlay lies on top.
 */
package app.alarm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.theme.PickerOutlineColor
import android.widget.NumberPicker

@Composable
private fun NativeTimePicker(
    modifier: Modifier = Modifier,
    hours:Int,
    minutes:Int,
    onHoursChanged: (Int) -> Unit,
    onMinutesChanged: (Int) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one widget across recompositions, so its scroll position and listener
    // survive.
    val hoursPicker = remember {
        NumberPicker(context).apply {
            maxValue = 23
            minValue = 0
            value = hours
            isFocusable = true
            isFocusableInTouchMode = true
            setFormatter(TwoDigitFormatter())

            setOnValueChangedListener{ picker, oldVal, newVal ->
                onHoursChanged(newVal)
            }
        }
    }

    // The values are copied in only when they differ, so an unchanged value is not written to the
    // widget on every recomposition.
    if (hoursPicker.value != hours) hoursPicker.value = hours

    val minutesPicker = remember {
        NumberPicker(context).apply {
            maxValue = 59
            minValue = 0
            value = minutes
            isFocusable = true
            isFocusableInTouchMode = true
            setFormatter(TwoDigitFormatter())


            setOnValueChangedListener{ picker, oldVal, newVal ->
                onMinutesChanged(newVal)
            }
        }
    }

    if (minutesPicker.value != minutes) minutesPicker.value = minutes

    Row(
        modifier = modifier
    ) {
        // The factory returns the remembered widget, not a new one.
        AndroidView({ hoursPicker })
        AndroidView({ minutesPicker })
    }
}

@Composable
fun TimePicker(
    modifier: Modifier = Modifier,
    hours:Int,
    minutes:Int,
    onHoursChanged: (Int) -> Unit,
    onMinutesChanged: (Int) -> Unit
) {
    // Intrinsic minimum sizing makes the Box wrap the pickers, so the fillMaxSize canvas covers
    // just the pickers instead of all the available space.
    Box (
        modifier = modifier
            .width(IntrinsicSize.Min)
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.Center
    ) {
        NativeTimePicker(
            modifier = Modifier.padding(horizontal = 10.dp),
            hours = hours,
            minutes = minutes,
            onHoursChanged = onHoursChanged,
            onMinutesChanged = onMinutesChanged
        )
        Text(
            text = ":",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center)
        )

        // The color is read here because the Canvas draw lambda is not composable and cannot use
        // MaterialTheme.
        val markerColor = MaterialTheme.colorScheme.primary

        Canvas(modifier = Modifier.fillMaxSize()) {
            drawMarker(markerColor)
        }
    }
}

// Dims everything outside the selection marker and outlines the marker.
private fun DrawScope.drawMarker(color: Color) {
    val markerCornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())

    // The band is vertically centered, from 35% to 65% of the height. For a 300px canvas it starts
    // at y=105 with height 90, ending at 195. It is inset 5dp from each side, hence the width
    // minus 10dp.
    val markerStart = Offset(5.dp.toPx(), size.height * 0.35f)
    val markerSize = Size(size.width - 10.dp.toPx(), size.height * 0.3f)

    val markerPath = Path().apply {
        addRoundRect(
            roundRect = RoundRect(
                left = markerStart.x,
                top = markerStart.y,
                right = markerSize.width + markerStart.x,
                bottom = markerSize.height + markerStart.y,
                cornerRadius = markerCornerRadius
            )
        )
    }
    // ClipOp.Difference limits drawing to the area outside the band, so the 60% alpha color dims
    // everything except the selected row.
    clipPath(markerPath, clipOp = ClipOp.Difference) {
        drawRect(color.copy(alpha = 0.6f), size = size)
    }
    // The outline reuses the same origin, size and corners, so it traces the edge of the undimmed
    // band.
    drawRoundRect(
        color = PickerOutlineColor,
        topLeft = markerStart,
        size = markerSize,
        cornerRadius = markerCornerRadius,
        style = Stroke(width = 2.dp.toPx())
    )
}
