package hints

import android.content.Context

/** Whether the one-time help hint on the main screen is still to be shown (until the user hides it). */
object HelpHintStore {
    private const val PREFS = "hints"
    private const val SHOW_HELP = "show_help"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A first start shows the hint. */
    fun initialize(context: Context) {
        if (!prefs(context).contains(SHOW_HELP)) setShowHelp(context, true)
    }

    fun shouldShowHelp(context: Context) = prefs(context).getBoolean(SHOW_HELP, true)

    fun setShowHelp(context: Context, show: Boolean) = prefs(context).edit().putBoolean(SHOW_HELP, show).apply()
}
