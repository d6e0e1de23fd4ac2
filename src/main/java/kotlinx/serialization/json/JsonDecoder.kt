package kotlinx.serialization.json

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonElement

/**
 * A decoder that also exposes its Json instance and the current value as a JsonElement.
 */
interface JsonDecoder : Decoder, Id.c_2 {
    fun d(): Json
    fun j(): JsonElement
}
