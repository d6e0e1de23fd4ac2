/*
 * Serializes JsonArray by delegating to the serializer that Gd.a_2.h(h_2.a_5) returns, after first
 * handing the decoder or encoder to i_2. Its descriptor a_2 reuses that delegate's descriptor for
 * everything but the name.
 */
package kotlinx.serialization.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray

/**
 * Serializer for [JsonArray].
 */
object JsonArraySerializer : KSerializer<JsonArray> {

    override val descriptor: SerialDescriptor = a_2

    override fun deserialize(decoder: Decoder): JsonArray {
        // i_2.b gets the decoder before any decoding starts.
        i_2.b(decoder)
        // The delegate's decoded result is wrapped in a new JsonArray.
        return JsonArray(Gd.a_2.h(h_2.a_5).deserialize(decoder))
    }

    override fun serialize(encoder: Encoder, value: JsonArray) {
        i_2.c(encoder)
        Gd.a_2.h(h_2.a_5).serialize(encoder, value)
    }

    /**
     * Every override except a() forwards to the cached delegate, while a() returns the fixed name
     * in c. The descriptor therefore reports the JsonArray name but keeps the delegate's
     * structure, element names and annotations.
     */
    object a_2 : SerialDescriptor {
        // Cache delegate descriptor instance
        private val a: SerialDescriptor = Gd.a_2.h(h_2.a_5).descriptor
        const val c = "kotlinx.serialization.json.JsonArray"

        override fun a(): String = c
        override fun c(): Boolean = a.c()
        override fun d(name: String): Int = a.d(name)
        override fun e(): Boolean = a.e()
        override fun f(): Hd.i_2 = a.f()
        override fun g(): List<Annotation> = a.g()
        override fun h(): Int = a.h()
        override fun i(index: Int): String = a.i(index)
        override fun j(index: Int): List<Annotation> = a.j(index)
        override fun k(index: Int): SerialDescriptor = a.k(index)
        override fun l(index: Int): Boolean = a.l(index)
    }
}
