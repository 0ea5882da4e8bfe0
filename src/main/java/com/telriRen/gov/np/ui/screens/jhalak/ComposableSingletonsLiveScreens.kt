/*
 * Holds a set of composable lambdas as fields of one object. Each lambda is a fixed piece of UI
 * content that takes no arguments and calls one LiveScreensLambda function. An object's fields are
 * initialized once, on first access, so every caller that passes one of these fields as slot
 * content gets the same lambda instance each time. Field numbers do not follow the numbers of the
 * functions they call: lambda_2 calls LiveScreensLambda12 and lambda_10 calls LiveScreensLambda2,
 * so check the body rather than the name.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens {
  internal val lambda_1: @Composable () -> Unit = {
    LiveScreensLambda1()
  }
  internal val lambda_2: @Composable () -> Unit = {
    LiveScreensLambda12()
  }
  /**
   * Fields typed with a RowScope receiver can be used only where content runs inside a RowScope,
   * such as a Row or a slot that supplies one. The plain fields fit any composable slot.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    LiveScreensLambda18()
  }
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    LiveScreensLambda19()
  }
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    LiveScreensLambda20()
  }
  internal val lambda_6: @Composable RowScope.() -> Unit = {
    LiveScreensLambda21()
  }
  internal val lambda_7: @Composable () -> Unit = {
    LiveScreensLambda22()
  }
  internal val lambda_8: @Composable () -> Unit = {
    LiveScreensLambda23()
  }
  internal val lambda_9: @Composable RowScope.() -> Unit = {
    LiveScreensLambda24()
  }
  internal val lambda_10: @Composable RowScope.() -> Unit = {
    LiveScreensLambda2()
  }
  internal val lambda_11: @Composable RowScope.() -> Unit = {
    LiveScreensLambda3()
  }
  internal val lambda_12: @Composable () -> Unit = {
    LiveScreensLambda4()
  }
  internal val lambda_13: @Composable () -> Unit = {
    LiveScreensLambda5()
  }
  internal val lambda_14: @Composable () -> Unit = {
    LiveScreensLambda6()
  }
  internal val lambda_15: @Composable () -> Unit = {
    LiveScreensLambda7()
  }
  internal val lambda_16: @Composable () -> Unit = {
    LiveScreensLambda8()
  }
  internal val lambda_17: @Composable RowScope.() -> Unit = {
    LiveScreensLambda9()
  }
  internal val lambda_18: @Composable () -> Unit = {
    LiveScreensLambda10()
  }
  internal val lambda_19: @Composable () -> Unit = {
    LiveScreensLambda11()
  }
  internal val lambda_20: @Composable () -> Unit = {
    LiveScreensLambda13()
  }
  internal val lambda_21: @Composable () -> Unit = {
    LiveScreensLambda14()
  }
  internal val lambda_22: @Composable () -> Unit = {
    LiveScreensLambda15()
  }
  internal val lambda_23: @Composable () -> Unit = {
    LiveScreensLambda16()
  }
  internal val lambda_24: @Composable () -> Unit = {
    LiveScreensLambda17()
  }
}
