/*
 * Builds the contact form that sends a message, with optional attachments and an audio recording,
 * and it keeps no form data of its own: every value comes in as a parameter and every edit goes
 * out through a callback. DalnoZaScreen places three blocks in DalnoZaGridLayout: the message
 * field with the attachment row, the attachment previews, and the contact fields with two consent
 * switches, the send button and the call button. Inputs are locked while isSending is true.
 * TextWithLinkSwitch makes one word of a label a link, and it draws that label with
 * NativeTextWithSpans, a platform TextView, so that taps reach the ClickableSpan.
 */
package app.dalnoza.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.tracking.ScreenTracker
import util.UrlOpener
import app.dalnoza.components.AttachmentWidget
import app.dalnoza.components.AddAttachmentRow
import app.dalnoza.components.DalnoZaGridLayout
import app.ui.BasicTopBar
import app.theme.SecondaryTextColor
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.AttachmentItem
import de.telbevex.android.app2.view.studio_message.AudioState
import de.telbevex.android.app2.view.studio_message.DalnoZaScreenLambdas
import de.telbevex.android.app2.view.studio_message.MediaAttachmentsState

/**
 * The opt-in covers Modifier.animateItem, which the attachment previews use to animate
 * when items are added or removed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DalnoZaScreen(
    isSending: Boolean,
    isEnabled: Boolean,
    userName: String,
    onUserNameChange: (String) -> Unit,
    email: EmailFieldState,
    onEmailChange: (String) -> Unit,
    onEmailFocusLost: () -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    homeAddress: String,
    onHomeAddressChange: (String) -> Unit,
    messageToStudio: String,
    onMessageToStudioChange: (String) -> Unit,
    isTermsOfUseAccepted: Boolean,
    onTermsOfUseAcceptChange: (Boolean) -> Unit,
    isDataPolicyAccepted: Boolean,
    onDataPolicyAcceptChange: (Boolean) -> Unit,
    onSendMessage: () -> Unit,
    onCallToStudio: () -> Unit,
    isSendEnabled: Boolean,
    mediaAttachmentsState: MediaAttachmentsState,
    onAddAttachment: () -> Unit,
    onAttachmentRemove: (AttachmentItem) -> Unit,
    audioRecordingState: AudioState,
    onAudioRecordingClick: () -> Unit,
    onStartAudioRecording: () -> Unit,
    onFinishAudioRecording: () -> Unit,
    onPlayStateChange: (isPlaying: Boolean) -> Unit,
    onRemoveAudioRecording: () -> Unit,
    onClose: () -> Unit,
) {
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
    // recompositions, so the screen is tracked once per visit.
    LaunchedEffect(Unit) { ScreenTracker.TrackScreen("Nachricht") }
    // The system back gesture calls the same onClose as the back arrow in the top bar, so both
    // exits run the same path.
    BackHandler(onBack = onClose)

    // Inputs are locked while a message is being sent
    val isInputEnabled = !isSending
    // The attachment and audio controls are offered only while more attachments may be added.
    val showAttachmentsSection = mediaAttachmentsState.isEnabled

    // With the system-bar insets set here, paddingValues covers both the top bar and the system
    // bars, and the grid below applies them.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            BasicTopBar(
                titleRes = R.string.contact_us,
                showBack = true,
                onClose = onClose,
            )
        }
    ) { paddingValues ->
        val focusManager = LocalFocusManager.current
        // The three lambdas are passed in order: the content above the previews, the preview
        // items, then the content below them.
        DalnoZaGridLayout(
            Modifier.padding(paddingValues),
            {
                Column {
                    Spacer(Modifier.height(20.dp))
                    // The notice follows isEnabled, not isSending, and it animates in and out as
                    // isEnabled changes.
                    AnimatedVisibility(visible = isEnabled, content = DalnoZaScreenLambdas.noticeContent)
                    // A fixed 140 dp height with singleLine false lets long messages wrap and
                    // scroll inside the field. A Done action from the keyboard clears focus rather
                    // than moving it to another field.
                    OutlinedTextField(
                        value = messageToStudio,
                        onValueChange = onMessageToStudioChange,
                        modifier = Modifier.fillMaxWidth().height(140.dp),
                        enabled = isInputEnabled,
                        label = DalnoZaScreenLambdas.messageLabel,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                        singleLine = false,
                    )
                    Spacer(Modifier.height(15.dp))
                    // The attachment row gets the section flag, the input lock, the audio
                    // callbacks and the current AudioState, all passed by position.
                    AddAttachmentRow(
                        showAttachmentsSection,
                        isInputEnabled,
                        onAddAttachment,
                        onStartAudioRecording,
                        onAudioRecordingClick,
                        onFinishAudioRecording,
                        onPlayStateChange,
                        onRemoveAudioRecording,
                        audioRecordingState,
                    )
                    Spacer(Modifier.height(10.dp))
                }
            },
            {
                // The list is read once here, so the item count and each index lookup use the same
                // list.
                val attachments = mediaAttachmentsState.attachments
                // Each item's key is its hashCode. With stable keys, Modifier.animateItem can
                // follow a preview when items before it are added or removed.
                items(
                    count = attachments.size,
                    key = { attachments[it].hashCode() },
                ) { index ->
                    AttachmentWidget(
                        Modifier.animateItem(),
                        isInputEnabled,
                        attachments[index],
                        onAttachmentRemove,
                    )
                }
            },
            {
                Column {
                    // The gap is added only when there are previews, so an empty grid does not
                    // leave extra space above the name field.
                    if (mediaAttachmentsState.attachments.isNotEmpty()) {
                        Spacer(Modifier.height(20.dp))
                    }
                    // ImeAction.Next moves focus from field to field. Words capitalization starts
                    // each part of the name with a capital letter.
                    OutlinedTextField(
                        value = userName,
                        onValueChange = onUserNameChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = DalnoZaScreenLambdas.userNameLabel,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The remembered state starts false, so the unfocused callback sent when the
                    // field first attaches matches it, and the focus-lost callback does not run
                    // before the user has focused the field.
                    var isEmailFocused by remember { mutableStateOf(false) }
                    OutlinedTextField(
                        value = email.text,
                        onValueChange = onEmailChange,
                        modifier = Modifier.fillMaxWidth().onFocusChanged { focusState ->
                            val isFocused = focusState.isFocused
                            // Only a change from focused to unfocused reports the focus loss
                            if (isFocused != isEmailFocused) {
                                // Once the focus changes, only the step to unfocused calls
                                // onEmailFocusLost. The flag is then updated in both directions.
                                if (!isFocused) {
                                    onEmailFocusLost()
                                }
                                isEmailFocused = isFocused
                            }
                        },
                        enabled = isInputEnabled,
                        label = DalnoZaScreenLambdas.emailLabel,
                        isError = email.isError,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )
                    // The same email.isError flag sets the field's error colour and shows this
                    // message below it.
                    AnimatedVisibility(visible = email.isError, content = DalnoZaScreenLambdas.emailErrorText)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = phone,
                        onValueChange = onPhoneChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = DalnoZaScreenLambdas.phoneLabel,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = homeAddress,
                        onValueChange = onHomeAddressChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = DalnoZaScreenLambdas.homeAddressLabel,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The three Ints are string resource ids for the label, the part of the label
                    // that becomes the link, and the link URL, in that order. The switch shows and
                    // reports the terms acceptance.
                    TextWithLinkSwitch(
                        2131886776,
                        2131886815,
                        2131886817,
                        isTermsOfUseAccepted,
                        isInputEnabled,
                        onTermsOfUseAcceptChange,
                    )
                    Spacer(Modifier.height(5.dp))
                    // This uses the same layout as the row above, with its own resource ids and
                    // the data policy acceptance state.
                    TextWithLinkSwitch(
                        2131886775,
                        2131886384,
                        2131886385,
                        isDataPolicyAccepted,
                        isInputEnabled,
                        onDataPolicyAcceptChange,
                    )
                    Spacer(Modifier.height(5.dp))
                    // The 10 dp start padding and the 15 sp secondary colour match the labels
                    // drawn by TextWithLinkSwitch.
                    Text(
                        text = stringResource(2131886763),
                        modifier = Modifier.padding(start = 10.dp),
                        color = SecondaryTextColor,
                        fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(5.dp))
                    // isSending only swaps the icon for a spinner. Whether the button can be
                    // pressed depends on isSendEnabled alone. Modifier.align(Alignment.End) pushes
                    // it to the right edge of the column.
                    SendButton(
                        Modifier.align(Alignment.End),
                        stringResource(2131886774),
                        isSending,
                        isSendEnabled,
                        onSendMessage,
                    )
                    Spacer(Modifier.height(20.dp))
                    Divider()
                    Spacer(Modifier.height(20.dp))
                    // This button takes no enabled flag, so it can be pressed even while a message
                    // is sending.
                    OutlinedButton(
                        onClick = onCallToStudio,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        elevation = ButtonDefaults.elevation(),
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colors.surface),
                        content = DalnoZaScreenLambdas.callButtonContent,
                    )
                    Spacer(Modifier.height(20.dp))
                }
            },
        )
    }
}

/**
 * The button shows uppercased text followed by either a spinner or a send icon, both 25 dp, so its
 * size stays the same when isLoading changes. isLoading does not disable it; only enabled does.
 * When disabled, it uses the surface colour at disabled alpha with white content.
 */
@Composable
fun SendButton(
    modifier: Modifier = Modifier,
    text: String,
    isLoading: Boolean,
    enabled: Boolean,
    onSendClick: () -> Unit,
) {
    Button(
        onClick = onSendClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            disabledBackgroundColor = MaterialTheme.colors.surface.copy(alpha = ContentAlpha.disabled),
            disabledContentColor = Color.White,
        ),
    ) {
        // uppercase() uses the device's default locale.
        Text(text.uppercase())
        Spacer(Modifier.width(10.dp))
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(25.dp), color = Color.White)
        } else {
            Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(25.dp))
        }
    }
}

@Composable
fun TextWithLinkSwitch(
    textRes: Int,
    linkTextRes: Int,
    linkUrlRes: Int,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The three strings are looked up on every recomposition, so a change of configuration also
    // updates the text and the link.
    val text = stringResource(textRes)
    val linkText = stringResource(linkTextRes)
    val linkUrl = stringResource(linkUrlRes)
    // Marks the first occurrence of the link text as a clickable link to the URL
    val spannedText = derivedStateOf {
        val spannable = SpannableString(text)
        val linkSpan = object : ClickableSpan() {
            // The click uses the tapped view's context to open linkUrl.
            override fun onClick(textView: View) {
                UrlOpener.open(textView.context, linkUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                // super applies the TextView's link colour, which NativeTextWithSpans sets from
                // linkColor. The underline is then set on, so the link still stands out without
                // relying on colour.
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val start = text.indexOf(linkText)
        if (start != -1) {
            spannable.setSpan(linkSpan, start, linkText.length + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spannable
    }
    Row(modifier = Modifier.fillMaxWidth()) {
        // weight(1f) gives the label all the width the Switch does not take. Passing maxWidth as
        // an exact width fixes the size of the TextView, so long labels wrap instead of pushing
        // the Switch off the row.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            NativeTextWithSpans(Modifier.width(maxWidth), spannedText.value, SecondaryTextColor, 15.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.wrapContentWidth(),
            enabled = enabled,
        )
    }
}

// Uses a platform TextView so that clickable spans keep working
@Composable
fun NativeTextWithSpans(
    modifier: Modifier = Modifier,
    text: CharSequence,
    textColor: Color = LocalContentColor.current,
    fontSize: TextUnit = LocalTextStyle.current.fontSize,
    linkColor: Color = MaterialTheme.colors.secondary,
) {
    // factory creates the TextView once. update runs again whenever text, colours or font size
    // change, and it applies all of them each time. textView.textSize is read as scaled pixels, so
    // 15.sp gives 15 sp. LinkMovementMethod passes taps to the ClickableSpan; without it, the link
    // would not respond.
    AndroidView(
        factory = { TextView(it) },
        modifier = modifier,
        update = { textView ->
            textView.text = text
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.setSingleLine(false)
            textView.textSize = fontSize.value
            textView.setTextColor(textColor.toArgb())
            textView.setLinkTextColor(linkColor.toArgb())
            textView.movementMethod = LinkMovementMethod.getInstance()
        },
    )
}
