package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import pro.norritix.shared.SouverainsApi

/** Tie-breaks two uuids by name (case-insensitive), looked up among the members first and then
 *  among the pending invitees. */
class NameThenComparator(
  private val previousComparator: Comparator<String>,
  private val members: List<SouverainsApi.NorritixProfile>,
  private val pendingInvitees: MutableState<List<SouverainsApi.NorritixProfile>>,
) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val previousCompare = previousComparator.compare(a, b)
    // The previous ordering wins, and names only break its ties.
    if (previousCompare != 0)
      return previousCompare
    // A uuid found in neither list gets an empty name, so it sorts before every named uuid.
    val na = members.firstOrNull { it.uuid == a }?.name ?: pendingInvitees.value.firstOrNull { it.uuid == a }?.name ?: ""
    val nb = members.firstOrNull { it.uuid == b }?.name ?: pendingInvitees.value.firstOrNull { it.uuid == b }?.name ?: ""
    return compareValues(na.lowercase(), nb.lowercase())
  }

}
