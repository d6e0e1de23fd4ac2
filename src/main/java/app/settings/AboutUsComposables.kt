package app.settings

import app.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.toImmutableList

object AboutUsComposables {

    /**
     * A null contentDescription marks each logo as decorative, so accessibility services skip it.
     */
    val CrowdLogo: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_crowd_con_logo),
            contentDescription = null
        )
    }

    val CameraLogo: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ac_cameras_logo),
            contentDescription = null
        )
    }

    val FreedomLogo: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.ic_erp_logo), contentDescription = null)
    }

    /**
     * Version block: a bold h6 heading, then three copy paragraphs with 5 dp and 10 dp gaps, then
     * two NativeText lines. Each NativeText gets a one-element linkify list, 2 for the support
     * line and 1 for the email line. A logo fixed at 42 by 95 dp and a 20 dp bottom gap close the
     * block.
     */
    val AboutVersion: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.version_fmt),
            color = Color.Black,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.h6
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(text = stringResource(id = R.string.about_us_version_all_copy_s))
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = stringResource(id = R.string.about_us_version_all_copy_t))
        Spacer(modifier = Modifier.height(10.dp))

        Text(text = stringResource(id = R.string.about_us_version_all_copy_r))

        NativeText(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(id = R.string.technical_support),
            linkify = listOf(2).toImmutableList()
        )

        NativeText(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(id = R.string.support_email),
            linkify = listOf(1).toImmutableList()
        )
        Spacer(modifier = Modifier.height(10.dp))
        Image(
            painter = painterResource(id = R.drawable.rhb_logo),
            contentDescription = null,
            modifier = Modifier
                .height(42.dp)
                .width(95.dp)
        )
        Spacer(modifier = Modifier.height(20.dp))
    }

    val AboutCopyVersion: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.copyright_fmt),
            color = Color.Black,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.h6
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(text = stringResource(id = R.string.about_us_copyright_all_copy_c))
        Text(text = stringResource(id = R.string.about_us_copyright_all_copy_d))
    }

    // About us screen with no-op callbacks
    val AboutUsScreenPreview: @Composable () -> Unit = {
        AboutUsScreen({}, {}, {}, {})
    }
}
