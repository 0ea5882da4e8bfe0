package com.telriRen.gov.np.ui.screens.office

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

// Label of the delete button, drawn in the danger colour.
private class DeleteLabel(
  private val colors: PaperColors,
) : @Composable RowScope.() -> Unit {

  @Composable
  override fun invoke(rowScope: RowScope) {
    // The row scope goes unused; only the text and its danger colour come from here.
    Text("Delete", color = colors.danger)
  }
}
