/*
 * Feeds incoming chat requests into PendingRequestsSink; it never returns normally, so cancelling
 * its coroutine stops it.
 */
package pro.norritix.desktop

import pro.norritix.shared.FriendManager

suspend fun watchIncomingRequests(): Nothing = FriendManager.pendingIn.collect(PendingRequestsSink)
