/*
 * Renders a "Share" button that sends a note out by one of five routes, chosen by kind: a text
 * chooser, a shared Markdown or PDF file, a mailto chooser, or a direct send through
 * RecordingsApi. Recipients are parsed from emailTo on each recomposition. Clicking clears warn
 * and runs the share in scope. On success it calls onDismiss, while a failed direct send or any
 * thrown error shows a toast instead.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.notes.record.RecordingsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NoteShareSheetContent(
    private val kind: ShareKind,
    private val emailTo: MutableState<String>,
    private val scope: CoroutineScope,
    private val warn: MutableState<ShareKind?>,
    private val context: Context,
    private val title: String,
    private val plain: String,
    private val markdown: String,
    private val onDismiss: () -> Unit,
    private val attachPdf: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    val rcpts = emailTo.value.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    // Direct e-mail sharing needs between 1 and 10 well-formed addresses
    val valid = rcpts.size in 1..10 && rcpts.all { it.matches(Regex("^[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+$")) }
    TextButton(
      onClick = {
        warn.value = null
        scope.launch {
        try {
          when (kind) {
            ShareKind.Text ->
              context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, plain), "Share note"))
            ShareKind.Markdown ->
              shareFile(context, writeShareFile(context, "${safeName(title)}.md", markdown.toByteArray()), "text/markdown")
            ShareKind.Pdf -> {
              // PDF rendering runs on Dispatchers.IO, and the share intent then starts back on the
              // scope's own dispatcher.
              val f = withContext(Dispatchers.IO) { writePdfFile(context, title, plain) }
              shareFile(context, f, "application/pdf")
            }
            ShareKind.Email ->
              context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "Note" }).putExtra(Intent.EXTRA_TEXT, plain), "Email note"))
            ShareKind.DigiEmail -> {
              // PDF bytes are built only when attachPdf is set; otherwise null is passed.
              val pdf = if (attachPdf.value) withContext(Dispatchers.IO) { writePdfBytes(context, title, plain) } else null
              val res = RecordingsApi.shareEmail(rcpts, title.ifBlank { "Note" }, plain, pdf, "${safeName(title)}.pdf")
              Toast.makeText(context, res ?: "Email sent", Toast.LENGTH_LONG).show()
              // A null result counts as success ("Email sent"). Any other value is shown as the
              // toast text, and returning here skips onDismiss, so the sheet stays open.
              if (res != null) return@launch
            }
          }
          onDismiss()
        } catch (e: Throwable) {
          Toast.makeText(context, e.message ?: "Couldn't share", Toast.LENGTH_SHORT).show()
        }
      } },
      enabled = kind != ShareKind.DigiEmail || valid,
      content = { Text("Share") }
    )
  }
}
