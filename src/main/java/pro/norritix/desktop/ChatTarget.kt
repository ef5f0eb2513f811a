package pro.norritix.desktop

/** A conversation being displayed. */
data class ChatTarget(
    val key: String,
    val name: String,
    val groupId: Int? = null,
    val waiting: Boolean = false,
    val readOnly: Boolean = false
)
