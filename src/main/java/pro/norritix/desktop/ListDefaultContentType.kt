package pro.norritix.desktop

// Default content type: no item gets one.
object ListDefaultContentType : (Any?) -> Any? {

    /**
     * Every argument, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
