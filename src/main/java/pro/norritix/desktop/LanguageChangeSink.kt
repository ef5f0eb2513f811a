/*
 * Turns each emitted language into a bump of languageVersion, so readers can see that something
 * changed without comparing languages.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

import pro.norritix.shared.AppLanguage

/** Sink: any language change increments `UiState.languageVersion`. */
internal object LanguageChangeSink : FlowCollector<AppLanguage> {
    override suspend fun emit(value: AppLanguage) {
        UiState.languageVersion++
    }
}
