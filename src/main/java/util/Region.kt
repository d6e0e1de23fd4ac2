package util

/**
 * The station regions the app is built for; RADIOTEST is the test station, which serves all.
 */
enum class Region {
    BIELEFELD,
    HOCHSTIFT,
    RADIOTEST
}
