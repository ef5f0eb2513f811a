/*
 * Writes tagged info and warning lines to standard error.
 */
package pro.norritix.shared

object Log {
    fun i(tag: String, msg: String) = System.err.println("I/$tag: $msg")
    fun w(tag: String, msg: String) = System.err.println("W/$tag: $msg")
}
