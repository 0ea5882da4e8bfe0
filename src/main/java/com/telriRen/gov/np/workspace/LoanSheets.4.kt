package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

/**
 * A right-aligned Cancel and submit pair; danger only swaps the enabled container colour from
 * green to danger.
 */
@Composable
private fun SubmitRow(
    label: String,
    busy: Boolean,
    enabled: Boolean = true,
    danger: Boolean = false,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    val p = paper()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text(nl("Cancel", "रद्द", "रद्द करें"), color = p.ink2) }
        Spacer(Modifier.width(8.dp))
        // The submit button is disabled while busy, so onSubmit cannot fire a second time until
        // the caller clears busy; Cancel stays enabled throughout.
        Button(
            onClick = onSubmit,
            enabled = enabled && !busy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (danger) p.danger else p.green,
                contentColor = p.onGreen,
                disabledContainerColor = p.surface2,
                disabledContentColor = p.ink3,
            ),
        ) {
            // While busy, a 16 dp spinner replaces the label, so the button shows progress in
            // place of its text.
            if (busy) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = p.onGreen, strokeWidth = 2.dp,
                )
            } else {
                Text(label, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun AmountField(value: String, onChange: (String) -> Unit, label: String) {
    // The "Rs " prefix is drawn outside the value, so onChange receives only typed text; the
    // decimal keyboard does not filter pasted characters.
    OutlinedTextField(
        // Input is clamped to 16 characters.
        value = value,
        onValueChange = { onChange(it.take(16)) },
        label = { Text(label) },
        prefix = { Text("Rs ") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = wsFieldColors(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        textStyle = LocalTextStyle.current.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    )
}
