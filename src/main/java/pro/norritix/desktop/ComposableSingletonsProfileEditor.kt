/*
 * Holds the fixed pieces of the profile editor's UI (labels, icons, a spinner and a placeholder
 * caption), each built once as a composable lambda and kept as a field of one object. Callers pass
 * these fields as content slots, so the same instance is reused on every composition instead of a
 * new lambda each time. None of the lambdas reads outside state, so they share nothing and need no
 * call order. Every visible string goes through L before being shown.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.L

// Capture-free composable lambdas of the profile editor, shared as single instances.
internal object ComposableSingletonsProfileEditor {
/**
 * The first number is this lambda's group key, and each field has its own. False marks the lambda
 * as untracked, which fits because it captures nothing.
 */
internal val takePhotoText: (Composer, Int) -> Unit = composableLambdaInstance(1006567319, false, @Composable {
    androidx.compose.material3.Text(L("Take a photo"))
}) as (Composer, Int) -> Unit

internal val photoCameraIcon: (Composer, Int) -> Unit = composableLambdaInstance(-295323724, false, @Composable {
    androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.PhotoCamera, contentDescription = null)
}) as (Composer, Int) -> Unit

internal val choosePhotoText: (Composer, Int) -> Unit = composableLambdaInstance(-1691213696, false, @Composable {
    androidx.compose.material3.Text(L("Choose a photo…"))
}) as (Composer, Int) -> Unit

internal val addIcon: (Composer, Int) -> Unit = composableLambdaInstance(1321944413, false, @Composable {
    androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Add, contentDescription = null)
}) as (Composer, Int) -> Unit

internal val chooseVideoText: (Composer, Int) -> Unit = composableLambdaInstance(512672732, false, @Composable {
    // The limit 10 is a fixed literal handed to L along with the pattern's {0} slot. This label
    // reads no setting.
    androidx.compose.material3.Text(L("Choose a video… (max {0} s)", 10))
}) as (Composer, Int) -> Unit

internal val playIcon: (Composer, Int) -> Unit = composableLambdaInstance(-942163015, false, @Composable {
    androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.PlayCircle, contentDescription = null)
}) as (Composer, Int) -> Unit

internal val busySpinner: (Composer, Int) -> Unit = composableLambdaInstance(799063557, false, @Composable {
    // The spinner is fixed at 28 dp and drawn white whatever the theme.
    androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(28.dp), color = androidx.compose.ui.graphics.Color.White)
}) as (Composer, Int) -> Unit

internal val addPhotoIcon: (Composer, Int) -> Unit = composableLambdaInstance(1977418579, false, @Composable {
    // The outer Box takes the 34 dp size of the camera icon. The 16 dp badge sits at its bottom
    // end, shifted 6 dp right and 4 dp down. Offset does not change layout size, so the badge
    // overhangs the corner without growing the Box.
    Box {
        // Only this icon has a content description. The badge's null description lets the pair be
        // announced as one "Add" control.
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = L("Add"),
            modifier = Modifier.size(34.dp),
            tint = Brand.yellow,
        )
        // Small "+" badge on the camera icon
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).offset(6.dp, 4.dp).size(16.dp).background(Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.Black,
            )
        }
    }
}) as (Composer, Int) -> Unit

internal val reservedImageText: (Composer, Int) -> Unit = composableLambdaInstance(-1319926450, false, @Composable {
    // The caption is white at 30% alpha, 13 sp and centred, with 8 dp padding.
    androidx.compose.material3.Text(text = L("Reserved for an image about you"), modifier = androidx.compose.ui.Modifier.padding(8.dp), color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.3f), fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}) as (Composer, Int) -> Unit
}
