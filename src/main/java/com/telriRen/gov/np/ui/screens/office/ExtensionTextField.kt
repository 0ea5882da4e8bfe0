package com.telriRen.gov.np.ui.screens.office

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.ui.theme.PaperColors

// Rename row: the base name in a text field with the extension shown as a fixed suffix,
// so a rename keeps the file's extension. Input is capped at 120 characters.
private class ExtensionTextField(
  private val textState: MutableState<String>,
  private val ext: String,
  private val colors: PaperColors,
) : @Composable () -> Unit {

  /**
   * The suffix sits outside the field's value, so the extension can't be edited and isn't counted
   * in the cap; longer input, such as a paste, is cut rather than refused.
   */
  @Composable
  override fun invoke() {
    val baseName = textState.value
    OutlinedTextField(
      value = baseName,
      onValueChange = { textState.value = it.take(120) },
      suffix = { Text(".$ext", color = colors.ink3) },
      singleLine = true,
    )
  }
}
