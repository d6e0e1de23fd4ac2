/*
 * An alarm duration is either unlimited or a fixed number of seconds.
 */
package app.alarm

sealed interface Duration {

    object Unlimited : Duration

    data class Seconds(
        val seconds: Int
    ) : Duration

}
