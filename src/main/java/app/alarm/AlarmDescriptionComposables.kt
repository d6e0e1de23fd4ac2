/*
 * Two ready-made composable lambdas for alarm screens: one shows the localized disclaimer text,
 * the other shows a fixed three-line message through AlarmDescriptionScreen.
 */
package app.alarm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.telbevex.android.app2.R

object AlarmDescriptionComposables {

    val descriptionContent: (@Composable () -> Unit) = @Composable {
        Text(stringResource(R.string.alarm_disclaimer_desc))
    }

    val warningContent: (@Composable () -> Unit) = @Composable {
        // Both lambda arguments are empty, so invoking either does nothing.
        AlarmDescriptionScreen(
            "This is very special alarm for me\nnext line\nthird line",
            { }
        ) { }

    }
}
