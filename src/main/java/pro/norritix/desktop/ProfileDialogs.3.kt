package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Full-width clickable chip that draws an icon followed by a semibold title
// inside a rounded, translucent background.
@Composable
private fun ReportChip(title: String, icon: ImageVector, onClick: () -> Unit) {
    // The fixed 44 dp height comes before the background, so the rounded fill covers the whole
    // row. The click handler is applied last, so it spans those same bounds.
    Row(
        Modifier.fillMaxWidth().height(44.dp).background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).plainClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        // The null content description keeps the icon out of accessibility labels; the title text
        // beside it already names the action.
        Icon(icon, null, Modifier.size(17.dp), Color.White)
        Spacer(Modifier.width(7.dp))
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
