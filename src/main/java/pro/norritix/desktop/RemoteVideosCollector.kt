/*
 * Replaces UiState.groupRemoteVideos with each emitted map of remote video tracks, without
 * merging.
 */
package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

internal object RemoteVideosCollector : FlowCollector<Map<String, VideoTrack>> {
    override suspend fun emit(value: Map<String, VideoTrack>) {
        UiState.groupRemoteVideos = value
    }
}
