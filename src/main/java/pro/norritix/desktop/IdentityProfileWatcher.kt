/*
 * Suspends while collecting identityProfileChanged, passing each emission to
 * ProfileVersionCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.NorritixSystems

internal suspend fun watchIdentityProfile() {
	NorritixSystems.identityProfileChanged.collect(
		ProfileVersionCollector
	)
}
