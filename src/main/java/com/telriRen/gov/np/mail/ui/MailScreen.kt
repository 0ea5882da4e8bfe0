package com.telriRen.gov.np.mail.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.ui.theme.paper

/** The Mail screen: loads the account, shows onboarding until it is activated, then hosts the [MailNav] stack. */
@Composable
fun MailScreen(router: Router) {
    val ctx = LocalContext.current
    var loaded by remember { mutableStateOf(MailRepo.account != null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    LaunchedEffect(attempt) {
        MailRepo.attach(ctx)
        error = runCatching { MailRepo.loadAccount() }.exceptionOrNull()?.let { it.message ?: "Couldn't load mail." }
        loaded = true
    }
    // A thread asked for from outside (a notification) opens once, then is forgotten.
    LaunchedEffect(router.activeMailThreadId) {
        router.activeMailThreadId?.let { MailNav.openThread(it); router.activeMailThreadId = null }
    }
    DisposableEffect(Unit) {
        MailRepo.mailVisible = true
        onDispose { MailRepo.mailVisible = false }
    }
    BackHandler { if (!MailNav.pop()) router.go(Screen.Home) }
    MailTheme {
        Box(Modifier.fillMaxSize()) {
            val account = MailRepo.account
            when {
                account == null && !loaded -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = paper().green)
                account == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(Icons.Filled.ErrorOutline, error ?: "Couldn't load mail.")
                    Button(onClick = { error = null; loaded = false; attempt++ }) { Text("Retry") }
                }
                !account.activated -> MailOnboarding(router, account) { MailNav.reset() }
                else -> MailRouteHost(router)
            }
            SnackbarHost(MailNav.snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 72.dp))
        }
    }
}

@Composable
private fun MailRouteHost(router: Router) {
    when (val r = MailNav.top) {
        MailRoute.List -> MailListScreen(router)
        is MailRoute.Reader -> MailReaderScreen(r.threadId)
        is MailRoute.Compose -> MailComposeScreen(r.seed)
        MailRoute.Search -> MailSearchScreen()
        MailRoute.Settings -> MailSettingsScreen(router)
    }
}
