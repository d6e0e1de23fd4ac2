/*
 * Supplies one display string on demand through label, with no arguments.
 */
package app.ui.labels

interface LabelSource {
    fun label(): String
}
