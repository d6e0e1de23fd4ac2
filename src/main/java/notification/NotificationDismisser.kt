package notification

import android.app.NotificationManager
import android.content.Context

/**
 * Takes down the ringing alarm's notification (id 543) when another alarm rings, and when the
 * service that rings it ends however it ends (dismissed, snoozed, timed out, a call).
 */
object NotificationDismisser {
    private const val ALARM_NOTIFICATION = 543
    private var service: Context? = null

    fun dismiss(context: Context) = context.getSystemService(NotificationManager::class.java)!!.cancel(ALARM_NOTIFICATION)

    @JvmStatic
    fun register(context: Context) {
        service = context
    }

    @JvmStatic
    fun unregister() {
        service?.let(::dismiss)
        service = null
    }
}
