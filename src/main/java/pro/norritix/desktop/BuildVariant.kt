/*
 * Compile-time constant, and NEARBY is false, so branches on it are constant.
 */
package pro.norritix.desktop

internal object BuildVariant {
    const val NEARBY = false
}
