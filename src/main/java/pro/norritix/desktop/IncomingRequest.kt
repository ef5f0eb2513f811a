package pro.norritix.desktop

/**
 * As a data class, equality compares both norritixId and name.
 */
data class IncomingRequest(val norritixId: String, val name: String)
