package app.ui

/**
 * Shared callback where onClose is required but a tap must do nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
