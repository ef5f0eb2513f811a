/*
 * Routes emitted languages to LanguageChangeSink; it never returns normally, so only cancellation
 * or a thrown error ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.AppLanguageStore

suspend fun watchLanguage(): Nothing = AppLanguageStore.languageFlow.collect(LanguageChangeSink)
