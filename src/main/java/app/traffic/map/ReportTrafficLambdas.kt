/*
 * Keeps Compose content lambdas as properties of one object, so every read returns the same lambda
 * instance. Four lambdas each show one string resource in a Text, one shows an Icon, and the last
 * draws ReportTrafficScreen with fixed sample state.
 */
package app.traffic.map

import a0.d_2
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import report.ViolationType

/**
 * Being an object, all its properties are initialized once, on the first access to any of them.
 */
internal object ReportTrafficLambdas {
    /**
     * Resolves the text at composition time through stringResource, so it follows the current
     * locale and configuration.
     */
    val titleText: @Composable () -> Unit = {
        Text(text = stringResource(id = 2131886563))
    }
    /**
     * Passing null as contentDescription marks the icon as decorative, so accessibility services
     * announce nothing for it.
     */
    val iconImage: @Composable () -> Unit = {
        Icon(
            imageVector = d_2.a(Icons.Filled),
            contentDescription = null
        )
    }
    val subtitleText: @Composable () -> Unit = {
        Text(text = stringResource(id = 2131886765))
    }
    val descriptionText: @Composable () -> Unit = {
        Text(text = stringResource(id = 2131886423))
    }
    /**
     * Like the other text lambdas, it takes no parameters, so callers cannot style or change the
     * string.
     */
    val noticeText: @Composable () -> Unit = {
        Text(text = stringResource(id = 2131886133))
    }

    // Screen filled with sample data and no-op callbacks
    val reportScreenPreview: @Composable () -> Unit = {
        ReportTrafficScreen(
            isPreviewMode = false,
            isAgreementChecked = true,
            isAlertDialogShown = false,
            isDetailsChecked = true,
            isNeedConfirm = false,
            isNearPolice = true,
            isSpeedExceed = false,
            fineRangeList = ViolationType.values().toList(),
            finePickIndex = ViolationType.SPEED_CAMERA,
            formattedAddress = "Sampletown, Example str. 1",
            formattedSpeedValues = emptyList(),
            isSpeedControlled = true,
            speedLimitValue = "50",
            reportNickName = "",
            reportPhoneNumber = "",
            selectedSpeedValue = null,
            playbackAudioPath = null,
            onCloseScreenClick = {},
            onFilePlayBackClose = {},
            onReportTrafficButtonClick = {},
            onReportTrafficButtonLongClick = {},
            onResetReportTrafficButtonClick = {},
            onAgreementCheckedChange = {},
            onFinePickIndexChange = {},
            onTakeAudioButtonLongClick = {},
            onDetailsCheckedChange = {},
            onFilePlayBackClick = {},
            onSelectedSpeedValueChange = {},
            onConfirmSelectedSpeedValueClick = {}
        )
    }
}
