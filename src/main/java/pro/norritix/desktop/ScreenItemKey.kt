/*
 * Turns an item key function into one keyed by grid index.
 */
package pro.norritix.desktop

internal class ScreenItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
