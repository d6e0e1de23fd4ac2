/*
 * Base Json class: it holds its two constructor values and an r_2 created per instance. It turns
 * values into strings, and strings or JsonElement trees back into values. The nested a_3 passes
 * fresh default arguments, and the companion keeps one shared a_3 instance in d.
 */
package kotlinx.serialization.json

import Ld.C_2
import Ld.D_2
import Ld.O_2
import Ld.S_2
import Ld.U_2
import Ld.W_2
import Ld.r_2
import kotlinx.serialization.json.JsonElement

sealed class Json(private val a: e_2, private val b: Md.c_2) :
    Fd.n_2 {

    private val c: r_2 = r_2()

    override fun a(): Md.c_2 = b

    /**
     * output.h() runs in finally, so it happens after the text is read and also when C_2.a throws.
     */
    final override fun <T> b(serializer: Fd.j_2<in T>, value: T): String {
        return D_2().let { output ->
            try {
                C_2.a(this, output, serializer, value)
                return@let output.toString()
            } finally {
                output.h()
            }
        }
    }

    final override fun <T> c(deserializer: Fd.b_2<T>, string: String): T {
        return S_2(string).let { input ->
            val resultType = W_2.OBJ

            // The start mode is fixed at OBJ, and input.w() runs only after B returns normally, so
            // it is skipped when decoding throws.
            return@let O_2(
                this,
                resultType,
                input,
                deserializer.descriptor,
                null
            ).B(deserializer).also { input.w() }
        }
    }

    fun <T> d(deserializer: Fd.b_2<T>, element: JsonElement): T {
        return U_2.a(
            this,
            element,
            deserializer
        )
    }

    fun e(): e_2 = a

    fun f(): r_2 = c

    class a_3 : Json(e_2(), Md.d_2.a())

    companion object {
        @JvmField
        val d: a_3 = a_3()
    }
}
