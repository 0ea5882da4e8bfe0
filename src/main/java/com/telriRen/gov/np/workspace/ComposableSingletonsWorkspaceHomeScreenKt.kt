/*
 * Holds four composable lambdas, each created once on first access. Two are lazy-list item bodies
 * showing section titles for templates and shared pages. The others are a row-scoped Cancel label
 * and a note that deleting a page keeps its entries and tasks.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsWorkspaceHomeScreenKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            nl("Start from a template", "टेम्प्लेटबाट सुरु गर्नुहोस्")
        )
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(nl("Shared with me", "मसँग साझा"))
    }

    /**
     * The RowScope receiver means this fits only a row-scoped content slot.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(nl("Cancel", "रद्द"))
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(
            nl(
                "Entries and tasks stay; only the page is removed.",
                "प्रविष्टि र कार्यहरू रहन्छन्; पाना मात्र हटाइन्छ।"
            )
        )
    }
}
