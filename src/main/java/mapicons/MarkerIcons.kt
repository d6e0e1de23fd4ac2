/*
 * Turns a drawable resource into a tinted bitmap that map markers can use.
 */
package mapicons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/** Map markers drawn from the app's drawables. */
object MarkerIcons {
    /** The drawable at its own size, tinted with [color]. */
    fun fromDrawable(context: Context, @DrawableRes id: Int, @ColorInt color: Int): BitmapDescriptor {
        // mutate keeps the tint from changing the state shared with other users of the same
        // resource. The !! throws if the id resolves to no drawable.
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id)!!.mutate())
        DrawableCompat.setTint(drawable, color)
        // The bitmap takes the drawable's intrinsic size. A drawable without one reports −1, and
        // createBitmap throws for that.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
