package com.telriRen.gov.np.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

private fun readEditAmount(state: MutableState<String>): String = state.value

internal fun readEditCategory(state: MutableState<String>): String = state.value

private fun readEditDate(state: MutableState<String>): String = state.value

private fun readEditNote(state: MutableState<String>): String = state.value

private fun readEditError(state: MutableState<String>): String = state.value

internal fun readEditBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setEditBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun saveEdit(
    scope: CoroutineScope,
    entry: Entry,
    eAmount: MutableState<String>,
    eCategory: MutableState<String>,
    eDate: MutableState<String>,
    eNote: MutableState<String>,
    eError: MutableState<String>,
    eBusy: MutableState<Boolean>,
    onSaved: () -> Unit,
    ws: WsCtx,
) {
    // An unparseable amount stops here, before busy is set or any request is made.
    val paise = Money.parseAmount(readEditAmount(eAmount))
    if (paise == null) {
        setEditError(eError, nl("Enter a valid amount", "मान्य रकम लेख्नुहोस्"))
        return
    }
    // Busy is cleared only on failure. On success, onSaved takes over.
    setEditBusy(eBusy, true)
    scope.launch {
        // Failures while saving or applying the update are reported in the dialog.
        try {
            val updated = WorkspaceApi.updateEntry(
                entry.id, paise, readEditCategory(eCategory), readEditDate(eDate),
                readEditNote(eNote).trim(),
            )
            // The workspace is updated before onSaved runs.
            ws.entryReplaced(entry, updated)
            onSaved()
        } catch (e: Exception) {
            setEditError(eError, wsErrorText(e, nl("Could not save.", "सुरक्षित गर्न सकिएन।")))
            setEditBusy(eBusy, false)
        }
    }
}

/**
 * Write the CSV to app cache and hand it to the system share intent through a
 * FileProvider URI. The content is prefixed with a UTF-8 BOM.
 */
fun shareCsv(ctx: Context, csv: String, fileName: String) {
    runCatching {
        val dir = File(ctx.cacheDir, "workspace").apply { mkdirs() }
        // Delete earlier CSV exports
        dir.listFiles()?.filter { it.name.endsWith(".csv") }?.forEach { it.delete() }
        // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so "my report.csv"
        // becomes "my_report.csv", and a '/' cannot move the file out of this folder.
        val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = File(dir, safe)
        // The byte order mark lets spreadsheet apps detect UTF-8, so Devanagari text displays
        // correctly.
        file.writeText("\uFEFF$csv", Charsets.UTF_8) // BOM + content
        // The authority must match the FileProvider declared for this package. If the file is
        // outside its configured paths, this throws and the toast below is shown.
        val uri: Uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, safe)
            // Without this grant, the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(
            Intent.createChooser(send, nl("Export CSV", "CSV निर्यात")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        Toast.makeText(
            ctx,
            nl("Could not export the CSV.", "CSV निर्यात गर्न सकिएन।"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

internal fun setFinanceBlockValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFinanceBlockFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditAmount(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setEditCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditError(state: MutableState<String>, value: String) {
    state.value = value
}
