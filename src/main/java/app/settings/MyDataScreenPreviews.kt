/*
 * Provides composable lambdas for previewing the personal-data settings UI. Three of them render a
 * single localized string resource as Text. Two render MyDataScreen with fixed sample values and
 * empty change handlers, so edits in a preview never alter what is shown.
 */
package app.settings

import app.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object MyDataScreenPreviews {
    /**
     * The string is looked up from resources during composition, so the preview follows the active
     * locale and configuration.
     */
    val myDataTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.my_data))
    }

    val dataTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.data))
    }

    val dataDescription: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.data_description))
    }

    /**
     * Every field is filled here, giving the baseline that the blank-field preview below is
     * compared against; onBack also does nothing.
     */
    val filledPreview: @Composable () -> Unit = {
        MyDataScreen(
            firstName = "Jane",
            lastName = "Doe",
            phoneNumber = "+15555550100",
            address = "Sample Street 1, Example City",
            addressLabelRes = R.string.residence_item,
            onFirstNameChange = { _: String -> },
            onLastNameChange = { _: String -> },
            onPhoneNumberChange = { _: String -> },
            onAddressChange = { _: String -> },
            onBack = {}
        )
    }

    /**
     * Name, surname and phone are blank while the address stays filled, so only those three
     * fields render empty.
     */
    val emptyNamePreview: @Composable () -> Unit = {
        MyDataScreen(
            firstName = "",
            lastName = "",
            phoneNumber = "",
            address = "Sample Street 1, Example City",
            addressLabelRes = R.string.residence_item,
            onFirstNameChange = { _: String -> },
            onLastNameChange = { _: String -> },
            onPhoneNumberChange = { _: String -> },
            onAddressChange = { _: String -> },
            onBack = {}
        )
    }
}
