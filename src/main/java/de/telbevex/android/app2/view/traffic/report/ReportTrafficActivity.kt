/*
 * Hosts the traffic report form in Compose. onCreate first ties a toast to the view model's send
 * result, then renders ReportTrafficScreen with the view model's values and hands its methods
 * through as the event handlers. The consent flags are read from the consent helper while
 * composing. onResume tells the view model about the location permission each time, and closing
 * the form finishes the activity.
 */
package de.telbevex.android.app2.view.traffic.report

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.consent.UsercentricsHelper
import app.consent.UsercentricsHelper.ConsentStatus
import app.traffic.map.ReportTrafficScreen
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.common.BaseActivity
import de.telbevex.android.app2.view.traffic.report.ReportTrafficViewModel.ReportSendState
import theme.AppTheme

/**
 * The report form (Verkehrsmeldung) that the traffic tab's report button opens. The live map shows
 * with the consent for Google Maps, the address suggestions with the one for Places; the answer of
 * the report receiver shows as a toast.
 */
class ReportTrafficActivity : BaseActivity() {

    private val viewModel: ReportTrafficViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the activity as owner shows toasts only while it is started and stops
        // when it is destroyed. The when is an expression over the enum, so it needs a branch for
        // every state. A new state will not compile until it gets a message.
        viewModel.sendResult.observe(this) { result ->
            val message = when (result ?: return@observe) {
                ReportSendState.SEND_REPORT_SUCCESS -> R.string.dlg_meldung_sent
                ReportSendState.SEND_REPORT_LIMIT_5_MIN -> R.string.report_limit_5_min
                ReportSendState.SEND_REPORT_FAIL -> R.string.report_failed
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            // LiveData gives its current value again to a new observer, for example after a
            // rotation. clearSendResult is called once each toast is shown.
            viewModel.clearSendResult()
        }
        setContent {
            AppTheme {
                val vm = viewModel
                // isSending feeds both isSending and isBusy, and the permission flag feeds both
                // showMyLocation and isLocationPermissionGranted. reportValidity and speedCamera
                // are read through .value inside the composition.
                ReportTrafficScreen(
                    isSending = vm.isSending,
                    isSendEnabled = vm.reportValidity.value,
                    isMapAllowed = UsercentricsHelper.getConsentStatus() == ConsentStatus.APPROVED,
                    isPlacesAllowed = UsercentricsHelper.getMapsPlacesStatus() == ConsentStatus.APPROVED,
                    showMyLocation = vm.isLocationPermissionGranted,
                    isBusy = vm.isSending,
                    isLocationPermissionGranted = vm.isLocationPermissionGranted,
                    reportTypes = vm.trafficTypes,
                    selectedType = vm.selectedType,
                    addressText = vm.addressText,
                    autoSuggestions = vm.addressSuggestions,
                    showDetails = vm.speedCamera.value,
                    allowedSpeed = vm.allowedSpeed,
                    inWhatDirection = vm.direction,
                    description = vm.description,
                    pinPosition = vm.selectedLocation,
                    mapEvent = vm.mapEvent,
                    onMapEventProcessed = vm::onMapEventProcessed,
                    onTypeSelected = vm::onTypeSelected,
                    onAddressChange = vm::onAddressTextChangeByUser,
                    onAddressItemSelected = vm::onAddressItemSelected,
                    onAddressInputConfirmed = vm::onAddressConfirmedByUser,
                    onLocateMeClicked = vm::locateMeOnMap,
                    onPinOnMapPlaced = vm::onPinMoved,
                    onInWhatDirectionChange = vm::onDirectionChangeByUser,
                    onDescriptionChanged = vm::onDescriptionChangeByUser,
                    onAllowedSpeedChanged = vm::onAllowedSpeedChanged,
                    onSendReport = vm::sendTrafficReport,
                    onClose = ::finish,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: after onCreate, and on each return to the activity, such as from
        // the system permission screen.
        viewModel.onLocationPermissionChanged()
    }
}
