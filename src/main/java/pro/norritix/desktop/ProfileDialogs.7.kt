package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.MeetingAlertOption

@Composable
private fun MeetingAlertRow(
    label: String,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(0.08f), RoundedCornerShape(10.dp))
            .border(1.dp, Color.White.copy(0.15f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the label text carries the meaning.
        Icon(
            Icons.Outlined.Alarm,
            contentDescription = null,
            Modifier.size(18.dp),
            tint = Color.White.copy(0.6f),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the label all the width left over, which pushes the picker to the row's
        // end.
        Text(
            label,
            Modifier.weight(1f),
            color = Color.White.copy(0.75f),
            fontSize = 15.sp,
        )
        // selected must be a valid index into MeetingAlertOption.entries; any other value throws
        // here.
        val alertLabel = MeetingAlertOption.entries[selected].label
        // Options keep the order of entries, so the index passed to onSelect is the same position
        // used for selected.
        PickerCapsule(
            selected = alertLabel,
            options = MeetingAlertOption.entries.map { it.label },
            selectedIndex = selected,
            onSelectIndex = onSelect,
        )
    }
}
