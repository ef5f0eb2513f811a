package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.L
import pro.norritix.shared.MeetingAlertOption
import pro.norritix.shared.MeetingAlertSet

/** Boîte de dialogue des rappels de réunion (« Cancel / Set »). */
@Composable
fun MeetingAlertsDialog(
    initial: MeetingAlertSet,
    accent: Color,
    onCancel: () -> Unit,
    onSet: (MeetingAlertSet) -> Unit,
) {
    // remember has no key, so this state is seeded from initial once; a new initial passed while
    // the dialog stays shown does not reset the choices.
    val first = remember { mutableStateOf(MeetingAlertOption.of(initial.first)) }
    val second = remember { mutableStateOf(MeetingAlertOption.of(initial.second)) }
    val options = MeetingAlertOption.entries
    // A click on the dimmed backdrop outside the card cancels the dialog.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).plainClickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(380.dp)
                .background(Brand.surfaceOverlay, RoundedCornerShape(18.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                .plainClickable(onClick = {}) // absorb clicks (ne ferme pas)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(L("Meeting alerts"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            // The row works on positions in entries, and the index is converted both ways against
            // the same list, so the selection stays consistent whatever the entry order.
            MeetingAlertRow(
                label = L("First alert"),
                selected = options.indexOf(first.value),
                onSelect = { first.value = options[it] },
            )
            MeetingAlertRow(
                label = L("Second alert"),
                selected = options.indexOf(second.value),
                onSelect = { second.value = options[it] },
            )

            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                Capsule(L("Cancel"), Color.White.copy(alpha = 0.12f), Icons.Filled.Close, onCancel)
                Capsule(L("Set"), accent, Icons.Filled.Check) {
                    // Edits stay in local state until Set is pressed; Cancel discards them and
                    // reports nothing. Only each option's minutes are passed back.
                    onSet(MeetingAlertSet(first.value.minutes, second.value.minutes))
                }
            }
        }
    }
}
