/*
 * Turns an item content-type function into one keyed by grid index.
 */
package pro.norritix.desktop

internal class ScreenContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
