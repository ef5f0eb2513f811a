package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Null is written through and replaces any previously mirrored track.
 */
internal val remoteVideoCollector = FlowCollector<VideoTrack?> { UiState.remoteVideo = it }
