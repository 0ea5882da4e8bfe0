package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.theme.Tokens

/** Empty state for a list with no people/conversations yet; its one action is [onFind]. */
@Composable
internal fun ContactsEmptyState(onFind: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(nl("No conversations yet", "अहिलेसम्म कुनै कुराकानी छैन"),
            color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(nl("Find people you know to start chatting.", "कुराकानी सुरु गर्न चिनेका मानिसहरू खोज्नुहोस्।"),
            color = Tokens.text2, fontSize = 13.5.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        PrimaryButton(nl("Find people", "मानिस खोज्नुहोस्"), Icons.Filled.Search, onClick = onFind)
    }
}
