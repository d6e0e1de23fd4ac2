/*
 * Builds an id by appending a random number from 0 to 9999 to the device key.
 */
package app.ids

import device.DeviceInfo
import kotlin.random.Random

object UniqueIdGenerator {
    fun createId(): String {
        val key = DeviceInfo().key()
        val rand = Random.nextInt(0, 10000)
        return "$key$rand"
    }
}
