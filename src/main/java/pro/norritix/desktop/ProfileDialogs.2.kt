package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.L

/**
 * Modal for picking a report reason. It reports at most one reason per click and never calls
 * onReport on cancel.
 */
@Composable
private fun ReportDialog(name: String, onCancel: () -> Unit, onReport: (String) -> Unit) {
    // Dimmed backdrop; a click outside the panel cancels the report.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).plainClickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(Brand.surfaceOverlay, RoundedCornerShape(18.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                // Swallows clicks so they don't reach the backdrop.
                .plainClickable(onClick = {})
                .padding(20.dp),
        ) {
            Text(
                buildAnnotatedString {
                    append(L("Report "))
                    withStyle(SpanStyle(color = Brand.yellow)) {
                        // An empty name falls back to a generic label so the heading never ends at
                        // "Report ".
                        if (name.isEmpty()) {
                            append(L("this Norritix"))
                        } else {
                            // The name is appended as is, not passed through L.
                            append(name)
                        }
                    }
                },
                color = Color.White.copy(alpha = 0.9f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                L("What's wrong? Reports are reviewed within 24 hours."),
                modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
                color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The chip shows L(r), but onReport is given r itself, so the callback gets the
                // entry exactly as listed in reportReasons rather than its L form.
                for (r in reportReasons) ReportChip(L(r), Icons.Filled.Flag) { onReport(r) }
                Spacer(Modifier.height(8.dp))
                // Uses the same onCancel as the backdrop, so both ways out behave alike.
                ReportChip(L("Cancel"), Icons.Filled.Close, onCancel)
            }
        }
    }
}
