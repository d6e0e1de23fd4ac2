/*
 * When invoked, registers an observer on the orchestrator's setting value that hands settings to
 * the billing service, so it can serve as a scheduler callback.
 */
package app.scheduler

import billing.BillingService
import settings.SettingsOrchestrator

class BillingSettingsCallback(
    private val billingService: BillingService,
    private val settingsOrchestrator: SettingsOrchestrator
) : () -> Unit {
    fun observeSettings() {
        settingsOrchestrator.settingValue().observe { settings -> billingService.applySetting(settings) }
    }

    override fun invoke() = observeSettings()
}
