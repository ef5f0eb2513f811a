package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.SouverainsApi

/** Refreshes an open group's member panel when the emitted group id is this group's. */
internal class GroupMembersCollector(
  private val groupId: Int,
  private val me: String,
  private val members: MutableState<List<SouverainsApi.NorritixProfile>>,
  private val group: GroupItem?,
  private val pendingInvitees: MutableState<List<SouverainsApi.NorritixProfile>>,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    if (value == groupId) {
      // A failed fetch runs nothing here, so the panel keeps its current members.
      SouverainsApi.getGroupMembers(me, groupId).onSuccess { fetched: List<SouverainsApi.NorritixProfile> ->
        members.value = fetched.map { f ->
          members.value.firstOrNull {
            // Only these four fields decide reuse, so an unchanged profile keeps its existing
            // object.
            it.uuid == f.uuid && it.name == f.name &&
              it.imageBase64 == f.imageBase64 && it.absent == f.absent
          } ?: f  // reuse the cached object when nothing changed
        }
        refreshPending(groupId, group, pendingInvitees, fetched)
      }
    }
  }
}
