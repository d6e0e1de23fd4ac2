package measurement

import android.content.Context
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType

/** The app's audience measurement (the INFOnline session): app starts and screen views. */
class Measurement(context: Context) {
    private val session = IOLSession.getSessionForType(IOLSessionType.SZM)

    init {
        session.initIOLSession(context.applicationContext, context.packageName, false)
    }

    fun trackStart() = session.startSession()

    fun trackScreen(screen: String) = session.logEvent(screen)
}
