package app.dalnoza.ui

/** The e-mail field of the studio message: its text, and whether it shows the error. */
data class EmailFieldState(val text: String, val isError: Boolean)
