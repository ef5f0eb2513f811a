/*
 * Holds a named SystemPalette and whether it is the default.
 */
package pro.norritix.desktop

internal class HistorySystem(
    val name: String,
    val palette: SystemPalette,
    val isDefault: Boolean
)
