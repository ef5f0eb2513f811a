/*
 * Pairs a Base64-encoded image string with a flag marking it as video.
 */
package pro.norritix.desktop

internal data class AboutItem(val imageBase64: String, val isVideo: Boolean)
