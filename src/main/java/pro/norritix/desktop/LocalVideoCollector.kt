/*
 * Writes each emitted local video track, or null when absent, to UiState.groupLocalVideo.
 */
package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

internal object LocalVideoCollector : FlowCollector<VideoTrack?> {
    override suspend fun emit(value: VideoTrack?) {
        UiState.groupLocalVideo = value
    }
}
