/*
 * Supplies three icon-drawing composable lambdas, each created once as a field of a singleton
 * object so callers pass the same instance every time; each draws an 18dp Material icon with no
 * content description.
 */
package pro.norritix.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsSystemsUi {
    /**
     * Tinted black, unlike the other two, which are white.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier =
                Modifier.size(18.dp),
            tint = Color.Black,
        )
    }

    /**
     * With contentDescription null, accessibility services get no label from the icon itself.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            modifier =
                Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * Same size and tint as deleteIcon; only the vector differs.
     */
    internal val powerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = null,
            modifier =
                Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}
