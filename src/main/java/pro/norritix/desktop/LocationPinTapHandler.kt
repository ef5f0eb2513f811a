package pro.norritix.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pose l'épingle là où l'on tape sur la carte (uniquement hors mode live). La
 * carte est centrée sur la position connue, au zoom 16.
 */
internal class LocationPinTapHandler(
    private val fix: MutableState<Pair<Double, Double>?>,
    private val liveSelected: MutableState<Boolean>,
    private val pin: MutableState<Pair<Double, Double>?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { pos -> onTapAt(this, fix, liveSelected, pin, pos) })
    }

    /**
     * Convertir le tap en coordonnée réelle et, hors mode live, la poser.
     */
    private fun onTapAt(
        scope: PointerInputScope,
        fix: MutableState<Pair<Double, Double>?>,
        liveSelected: MutableState<Boolean>,
        pin: MutableState<Pair<Double, Double>?>,
        pos: Offset,
    ) {
        val f = fix.value ?: return
        if (liveSelected.value) return
        // Must match the zoom the map is drawn at, or the pin lands away from the tap.
        val z = MAP_ZOOM
        val d = scope.density
        // The tap's offset from the view centre, divided by density to get dp, counts as world
        // pixels at zoom z. For example, 20 px right of centre at density 2 moves 10 units east.
        val wx = lonToX(f.second, z) + (pos.x - scope.size.width / 2.0) / d
        val wy = latToY(f.first, z) + (pos.y - scope.size.height / 2.0) / d
        pin.value = yToLat(wy, z) to xToLon(wx, z)
    }
}
