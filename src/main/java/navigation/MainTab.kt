package navigation

import androidx.annotation.StringRes
import de.telbevex.android.app2.R

/** The main screen's tabs, in the tab bar's order, with their labels. */
enum class MainTab(@StringRes private val label: Int) {
    Home(R.string.tab_home),
    Traffic(R.string.tab_verkehr),
    Radio(R.string.tab_radio),
    Alarm(R.string.tab_alarmclock),
    Website(R.string.tab_website);

    @StringRes
    fun label() = label
}
