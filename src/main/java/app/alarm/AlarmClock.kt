/*
 * Draws a round clock face with a time label and a rotating marker whose angle follows the seconds
 * of a Duration. AlarmClock builds a square gradient disc and stacks the label and
 * AnimatedClockSecondsIndicator inside it. The indicator converts seconds to degrees, animates the
 * rotation, and hands off to ClockIndicator. ClockIndicator draws the full outline for Unlimited,
 * or otherwise only the part of it inside a narrow wedge pointing up.
 */
package app.alarm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.SecondHandColor

/**
 * isEnabled only picks one of the two gradient palettes; aspectRatio(1f) keeps the Box square,
 * which ClockIndicator requires.
 */
@Composable
fun AlarmClock(modifier: Modifier = Modifier, timeLabel: String, clockType: Duration, isEnabled: Boolean = true) =
    Box(
        modifier
            .aspectRatio(1f)
            .background(
                Brush.linearGradient(
                    if (isEnabled) listOf(
                        Color(0xFFF3F3F3),
                        Color(0xFFC2C2C2),
                        Color(0xFF4B4B4B)
                    )
                    else listOf(
                        Color(0xFF000000),
                        Color(0xFF555252),
                        Color(0xFF6E6E6E),
                        Color(0xFF7A7A7A)
                    )
                ),
                CircleShape
            )
    ) {
        Text(
            timeLabel,
            Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 46.sp,
            fontWeight = FontWeight.Bold
        )
        // Declared after the Text, so the indicator is drawn on top of the label.
        AnimatedClockSecondsIndicator(clockType)
    }

@Composable
private fun AnimatedClockSecondsIndicator(duration: Duration) {
    // Unlimited maps to 0 degrees, so its outline is never rotated.
    val degrees = when (duration) {
        is Duration.Seconds -> secondsToDegrees(duration.seconds)
        Duration.Unlimited -> 0f
    }
    // Starting one second (6°) behind the target makes the first composition sweep into place;
    // remember without keys keeps the same Animatable across recompositions.
    val animated: Animatable<Float, AnimationVector1D> = remember { Animatable(degrees - secondsToDegrees(1)) }

    // When lagging more than three seconds behind, jump to one second before the target, then animate the rest
    LaunchedEffect(degrees) {
        // Example: value 0 and target 90 (15 s) gives 90 > 18, so it snaps to 84 and then sweeps
        // the last 6° in one second. A lower target is never snapped and animates there directly.
        if (degrees - animated.value > secondsToDegrees(3))
            animated.snapTo(degrees - secondsToDegrees(1))
        animated.animateTo(degrees, tween(1000, easing = LinearEasing))
    }
    Box(
        Modifier
            .fillMaxSize()
            .rotate(animated.value)
    ) {
        ClockIndicator(duration is Duration.Unlimited)
    }
}

@Composable
private fun ClockIndicator(isUnlimited: Boolean) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Throws IllegalArgumentException if the canvas is not square.
        require(size.width == size.height)
        if (isUnlimited)
            drawSecondHand()
        else {
            // Example: width 500 gives base 100, so the wedge runs from the centre (250,250) to x
            // 200–300 on the top edge.
            val triangleBase = size.width / 5

            // Triangle from the centre to the top edge; only this part of the ring is drawn
            val cutoutMask = Path().apply {
                moveTo(size.width / 2, size.height / 2)
                lineTo((size.width - triangleBase) / 2, 0f)
                lineTo((size.width + triangleBase) / 2, 0f)
                lineTo(size.width / 2, size.height / 2)
            }
            // Intersect keeps only the stroke pixels inside the wedge, a short piece of the
            // outline's top edge.
            clipPath(cutoutMask, ClipOp.Intersect) {
                drawSecondHand()
            }
        }
    }
}

private fun DrawScope.drawSecondHand() {
    // Inset by 5 px on every side of the canvas.
    drawRect(
        color = SecondHandColor,
        topLeft = Offset(5f, 5f),
        size = Size(size.width - 10f, size.height - 10f),
        style = Stroke(width = 3.dp.toPx())
    )
}

/**
 * 360 * seconds is integer math before the float division; 15 gives 90f.
 */
private fun secondsToDegrees(seconds: Int) = 360 * seconds / 60f
