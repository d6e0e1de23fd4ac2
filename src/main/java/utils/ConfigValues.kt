package utils

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AnyRes

/** Values of the app's configuration resources. */
object ConfigValues {
    /** A decimal kept as a resource (e.g. `<item type="integer" format="float">`). */
    fun getDouble(context: Context, @AnyRes id: Int): Double =
        TypedValue().also { context.resources.getValue(id, it, true) }.float.toDouble()
}
