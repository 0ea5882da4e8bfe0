/*
 * Keeps the My Uploads screen's composable slot contents as properties of one object, so each is
 * built once when the object initializes and then reused as the same instance. Parameterless
 * lambdas fill plain slots, LazyItemScope ones fill lazy list items, and RowScope ones fill
 * row-shaped content. Property numbers don't match the numbers of the functions they call, so
 * trace each one by its call.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MyUploadsScreenComposables {
    val lambda1: @Composable () -> Unit = { MyUploadsScreenLambda1() }

    val lambda2: @Composable () -> Unit = { MyUploadsScreenLambda12() }

    /**
     * The LazyItemScope receiver means these can only be invoked inside a lazy list item's
     * content.
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = { MyUploadsScreenLambda14() }

    val lambda4: @Composable LazyItemScope.() -> Unit = { MyUploadsScreenLambda15() }

    val lambda5: @Composable LazyItemScope.() -> Unit = { MyUploadsScreenLambda16() }

    val lambda6: @Composable RowScope.() -> Unit = { MyUploadsScreenLambda17() }

    val lambda7: @Composable RowScope.() -> Unit = { MyUploadsScreenLambda18() }

    val lambda8: @Composable () -> Unit = { MyUploadsScreenLambda19() }

    /**
     * The second argument is the content description that accessibility services announce for the
     * icon.
     */
    val lambda9: @Composable () -> Unit = { Icon(Icons.Filled.Pause, "Pause", tint = Jx.ink) }

    val lambda10: @Composable () -> Unit = { MyUploadsScreenLambda2() }

    val lambda11: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "Retry", tint = Jx.green) }

    /**
     * This uses the same icon as lambda14 but a different description, so screen readers can tell
     * cancelling an upload apart from deleting one.
     */
    val lambda12: @Composable () -> Unit = { Icon(Icons.Filled.DeleteOutline, "Cancel upload", tint = Jx.ink3) }

    val lambda13: @Composable () -> Unit = { Icon(Icons.Filled.Edit, "Edit", tint = Jx.ink2) }

    val lambda14: @Composable () -> Unit = { Icon(Icons.Filled.DeleteOutline, "Delete", tint = Jx.ink3) }

    /**
     * The RowScope receiver lets these texts sit directly in row-scoped slots such as a Material3
     * button's content.
     */
    val lambda15: @Composable RowScope.() -> Unit = { Text("Save") }

    val lambda16: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val lambda17: @Composable () -> Unit = { Text("Edit") }

    val lambda18: @Composable () -> Unit = { MyUploadsScreenLambda10() }

    val lambda19: @Composable () -> Unit = { MyUploadsScreenLambda11() }

    val lambda20: @Composable () -> Unit = { MyUploadsScreenLambda13() }
}
