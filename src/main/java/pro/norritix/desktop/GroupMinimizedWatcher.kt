/*
 * Mirrors the group-call minimized flag into UiState; it never returns normally, so only
 * cancellation or an exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

suspend fun watchGroupMinimized(): Nothing = GroupCallManager.minimized.collect(GroupMinimizedSink)
