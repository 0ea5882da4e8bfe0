package com.telriRen.gov.np

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.ui.screens.WelcomeScreen
import com.telriRen.gov.np.ui.theme.DigiNPLTheme

/** The app's one activity: holds the Router and shows the composable for its screen. */
class MainActivity : FragmentActivity() {
    lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = Router(applicationContext)
        setContent { DigiNPLTheme { AppHost(router) } }
    }
}

/** Shows the composable for [Router.screen] (each part adds its branch as it joins the build). */
@Composable
fun AppHost(router: Router) {
    when (router.screen) {
        else -> WelcomeScreen(router)
    }
}
