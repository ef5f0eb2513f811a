/*
 * Keeps UiState.replyDraft in step with ChatManager; it never returns normally, so only
 * cancellation stops it.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatManager

suspend fun watchReplyDraft(): Nothing = ChatManager.replyDraft.collect(ReplyDraftSink)
