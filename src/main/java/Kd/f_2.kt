package Kd

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonElement

/**
 * A decoder that also exposes its a_2 instance and the current value as a JsonElement.
 */
interface f_2 : Decoder, Id.c_2 {
    fun d(): a_2
    fun j(): JsonElement
}
