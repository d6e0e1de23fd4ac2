package Kd

/**
 * Allowed only on classes. Kotlin annotations default to runtime retention, so the discriminator
 * can be read by reflection.
 */
@Target(AnnotationTarget.CLASS)
annotation class d_2(val discriminator: String)
