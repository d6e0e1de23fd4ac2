package util

/**
 * The region of this build: BIELEFELD, or the one the system property station.region names.
 */
object RegionSource {
    fun current(): Region = Region.valueOf(System.getProperty("station.region", Region.BIELEFELD.name))
}
