/*
 * Gives every grid item a null content type, whatever the item.
 */
package pro.norritix.desktop

internal object ScreenNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
