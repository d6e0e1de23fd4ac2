/*
 * Shows a hint and a form of four single-line text fields for first name, last name, address and
 * phone number, which together hold the user's own data. The screen keeps no state of its own:
 * each field shows the value passed in and sends every edit to its matching callback. The caller
 * must store the new text and recompose, or typing will not change the field. Both the top bar's
 * back action and the system back press call onBack. The caller also picks the string resource
 * used as the address label.
 */
package app.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.components.TopAppBarContentMini
import theme.SectionTitleColor
import app.tracking.ScreenTracker

@Composable
fun MyDataScreen(
    firstName: String,
    lastName: String,
    phoneNumber: String,
    address: String,
    addressLabelRes: Int,
    onFirstNameChange: (String) -> Unit,
    onLastNameChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onPhoneNumberChange: (String) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition,
    // so the screen is reported once per visit and again after leaving and coming back.
    LaunchedEffect(Unit) { ScreenTracker.TrackScreen("User-Daten") }
    // Safe-drawing insets include the system bars and the on-screen keyboard, so innerPadding
    // keeps the form clear of both.
    Scaffold(
        topBar = {
            TopAppBarContentMini(titleId = R.string.title_my_data, doTitleContainsSite = false,
                onBack = onBack)
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        BackHandler(enabled = true, onBack = onBack)
        // Read here so that the Done action on the phone field can drop focus once the last field
        // is finished.
        val focusManager = LocalFocusManager.current
        // The insets padding comes first and the 20 dp margin is added inside it, so the margin
        // sits on top of the bar and system insets; fillMaxSize then fills what remains.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .fillMaxSize()
        ) {
            Text(
                text = stringResource(id = R.string.my_data_hint),
                color = SectionTitleColor,
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Next moves focus to the following field. Words capitalization starts each part of a
            // name with a capital letter.
            TextField(
                value = firstName,
                onValueChange = onFirstNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                label = { Text(text = stringResource(id = R.string.first_name_item)) }
            )
            Spacer(modifier = Modifier.height(10.dp))
            TextField(
                value = lastName,
                onValueChange = onLastNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                label = { Text(text = stringResource(id = R.string.last_name_item)) }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Address text uses sentence capitalization, and its label comes from the caller
            // through addressLabelRes.
            TextField(
                value = address,
                onValueChange = onAddressChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next
                ),
                label = { Text(text = stringResource(id = addressLabelRes)) }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The phone keyboard type only chooses the on-screen keyboard and does not filter
            // input, so any text can still reach onPhoneNumberChange. Done closes the form by
            // clearing focus through the custom action.
            TextField(
                value = phoneNumber,
                onValueChange = onPhoneNumberChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                label = { Text(text = stringResource(id = R.string.phone_number_item)) }
            )
        }
    }
}
