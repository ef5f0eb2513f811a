/*
 * Copies the one-to-one call's remote-on-hold flag into UiState through a named collector value
 * rather than a lambda.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.CallManager

internal suspend fun collectRemoteOnHold() {
    CallManager.remoteOnHold.collect(remoteOnHoldCollector)
}

/** Each emission overwrites UiState.callRemoteOnHold. */
internal val remoteOnHoldCollector = FlowCollector<Boolean> { UiState.callRemoteOnHold = it }
