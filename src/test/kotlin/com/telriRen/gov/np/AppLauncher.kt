package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity under Robolectric, runs the steps given in
 * -Dsteps (separated by ';': `tap TEXT`, `type FIELD=VALUE`, `back`, `shot FILE`), prints the texts
 * on screen after each step and saves a screenshot at the end (-Dshot, default target/screen.png).
 * Not a test: Surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun run() {
        app.start()
        println("== screen: ${app.texts()}")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            when (verb) {
                "tap" -> app.tap(arg)
                "type" -> app.type(arg.substringBefore('=', ""), arg.substringAfter('='))
                "back" -> app.back()
                "shot" -> app.screenshot(File(arg.ifBlank { "target/screen.png" })).also { println("== saved $arg") }
                else -> error("unknown step: $step")
            }
            println("== after '$step': ${app.texts()}")
        }
        val shot = File(System.getProperty("shot", "target/screen.png"))
        app.screenshot(shot)
        println("== screenshot: ${shot.absolutePath}")
    }
}
