// Stand-in for the INFOnline audience-measurement library (not served by any registry): the
// session's called members only. It records the events of a started session in memory and logs them
// instead of sending them to the measurement server.
package de.infonline.lib

import android.content.Context
import android.util.Log

enum class IOLSessionType { SZM }

class IOLSession private constructor(val type: IOLSessionType) {
    private var offerIdentifier: String? = null
    private var isActive = false
    private val events = mutableListOf<String>()

    fun initIOLSession(context: Context, offerIdentifier: String, debug: Boolean) {
        this.offerIdentifier = offerIdentifier
    }

    fun startSession() {
        isActive = true
    }

    fun terminateSession() {
        isActive = false
        events.clear()
    }

    fun logEvent(category: String) {
        if (!isActive) return
        events += category
        Log.i("IOLSession", "$type $offerIdentifier: $category")
    }

    companion object {
        private val sessions = mutableMapOf<IOLSessionType, IOLSession>()

        @JvmStatic
        fun getSessionForType(type: IOLSessionType) = sessions.getOrPut(type) { IOLSession(type) }
    }
}
