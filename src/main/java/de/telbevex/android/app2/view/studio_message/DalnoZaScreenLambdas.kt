/*
 * Holds composable lambdas as properties of a single object, so each lambda is built once, when
 * the object is first accessed, and the same instance can be passed to many call sites as slot
 * content. Most are small text slots that read their text through stringResource. The rest are a
 * notice banner that nests one of those slots, an error caption, a call button body, and two full
 * renders of DalnoZaScreen filled with sample values. Properties initialize from top to bottom, so
 * declaration order matters wherever one lambda refers to another.
 */
package de.telbevex.android.app2.view.studio_message

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalnoza.ui.DalnoZaScreen
import app.dalnoza.ui.EmailFieldState
import app.dalnoza.components.previewAttachments
import theme.IconColors

/**
 * The lambdas typed with an AnimatedVisibilityScope or RowScope receiver can only be invoked where
 * that scope is the receiver, so they fit only slots that supply it. The plain () -> Unit ones fit
 * any composable slot.
 */
object DalnoZaScreenLambdas {
    /**
     * This padding is the only spacing between the text and the edges of the Surface that
     * noticeContent wraps it in.
     */
    val noticeText: @Composable () -> Unit = {
        Text(stringResource(2131886617), Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
    }
    /**
     * Passes noticeText as content, so noticeText must stay declared above this
     * property; otherwise it is still unset when this initializer runs.
     */
    val noticeContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            shape = RoundedCornerShape(5.dp),
            color = IconColors.accent(),
            contentColor = Color.White,
            content = noticeText
        )
    }
    /**
     * This lambda and the other label lambdas each emit a single Text with no modifier, colour or
     * style, so they take their look from whatever slot hosts them.
     */
    val messageLabel: @Composable () -> Unit = {
        Text(stringResource(2131886868))
    }
    val userNameLabel: @Composable () -> Unit = {
        Text(stringResource(2131886685))
    }
    val emailLabel: @Composable () -> Unit = {
        Text(stringResource(2131886436))
    }
    /**
     * The colour and style are read from the MaterialTheme current at composition, so the caption
     * follows the theme around its call site. The receiver is not used in the body; it only lets
     * the lambda be passed where AnimatedVisibilityScope content is expected.
     */
    val emailErrorText: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = stringResource(2131886871),
            color = MaterialTheme.colors.error,
            style = MaterialTheme.typography.caption
        )
    }
    val phoneLabel: @Composable () -> Unit = {
        Text(stringResource(2131886813))
    }
    val homeAddressLabel: @Composable () -> Unit = {
        Text(stringResource(2131886542))
    }
    /**
     * The icon gets a null contentDescription, so the text beside it is the only label offered to
     * accessibility services. Inside the RowScope the icon is sized to 20 dp with 5 dp of
     * horizontal padding on each side, and it is followed by 13 sp text.
     */
    val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Call, null, Modifier.padding(horizontal = 5.dp).size(20.dp))
        Text(
            text = stringResource(2131886429),
            fontSize = 13.sp
        )
    }

    // Preview content filled with sample data
    val formPreview: @Composable () -> Unit = {
        DalnoZaScreen(
            false,
            true,
            "Jane Doe",
            {},
            EmailFieldState("listener@mail.example", true),
            {},
            {},
            "+10000000000",
            {},
            "Sample City, Main Street, 1",
            {},
            "Hello, guys, I just want to ask to play Elliot Moss's Slip song, I like it very much. Thanks!",
            {},
            true,
            {},
            false,
            {},
            {},
            {},
            true,
            MediaAttachmentsState(previewAttachments.subList(0, 2), DalnoZaViewModel.MAX_ATTACHMENTS),
            {},
            {},
            AudioState.Default,
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
    /**
     * Second preview state. It differs from the one above only in the two leading flags swapping
     * values, the email flag being false, and the attachments holding the full previewAttachments list.
     * The one above takes subList(0, 2), which throws unless previewAttachments has at least two
     * entries.
     */
    val sendingFormPreview: @Composable () -> Unit = {
        DalnoZaScreen(
            true,
            false,
            "Jane Doe",
            {},
            EmailFieldState("listener@mail.example", false),
            {},
            {},
            "+10000000000",
            {},
            "Sample City, Main Street, 1",
            {},
            "Hello, guys, I just want to ask to play Elliot Moss's Slip song, I like it very much. Thanks!",
            {},
            true,
            {},
            false,
            {},
            {},
            {},
            true,
            MediaAttachmentsState(previewAttachments, DalnoZaViewModel.MAX_ATTACHMENTS),
            {},
            {},
            AudioState.Default,
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
