package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.MemberJoin
import pro.norritix.shared.SouverainsApi

/** Adds a just-joined member (name/image resolved from the pending-invitee roster) and drops them
 *  from the pending list when a join for this group is emitted. */
internal class MemberJoinedCollector(
  private val groupId: Int,
  private val membersState: MutableState<List<SouverainsApi.NorritixProfile>>,
  private val pendingState: MutableState<List<SouverainsApi.NorritixProfile>>,
) : FlowCollector<MemberJoin> {
  override suspend fun emit(value: MemberJoin) {
    val (gid, uuid, joinedName) = value
    // Uuids match case-insensitively, and a uuid already among members is ignored, so a repeated
    // join adds no duplicate.
    if (gid == groupId && membersState.value.none { it.uuid.equals(uuid, ignoreCase = true) }) {
      val invitee = pendingState.value.firstOrNull { it.uuid.equals(uuid, ignoreCase = true) }
      // The invitee's name is used unless it is empty, then the emitted name. The third field is
      // stored empty.
      membersState.value = membersState.value + SouverainsApi.NorritixProfile(
        uuid, invitee?.name?.takeIf { it.isNotEmpty() } ?: joinedName, "", invitee?.imageBase64,
      )
      pendingState.value = pendingState.value.filterNot { it.uuid.equals(uuid, ignoreCase = true) }
    }
  }
}
