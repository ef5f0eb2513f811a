/*
 * Copies the group of a meeting entry when invoked; any other entry type makes the cast throw.
 */
package pro.norritix.desktop

class CopyMeetingHandler(private val e: Entry) : () -> Unit {

    override fun invoke() {
        copyMeeting((e as Entry.Meeting).group)
    }
}
