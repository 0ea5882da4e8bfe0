/*
 * Renders the settings block for adding a custom bank SMS sender: a hint, two side-by-side fields
 * for sender and display name, and an add button. The field text lives in the caller's
 * MutableStates, so the caller must keep them across recompositions. The button is enabled only
 * when the sender normalizes to something non-empty and the name is not blank. A click writes
 * through SmsImport.update, dropping any existing entry whose sender normalizes the same, and then
 * clears both fields.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.SettingsCustomSenderItem(
                                    colors: PaperColors,
                                    newSender: MutableState<String>,
                                    newName: MutableState<String>,
                                    context: Context,
                                ) {
                                    Text(
                                        nl(
                                            "If your bank texts from a name we don't know (e.g. NIBL-ALERT or a short number), add it here.",
                                            "तपाईंको बैंकले नचिनिएको नामबाट SMS पठाउँछ भने यहाँ थप्नुहोस्।",
                                        ),
                                        color = colors.ink3,
                                        fontSize = 13.sp,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Each edit is cut to 20 characters, so pasting a
                                        // 30-character sender keeps only its first 20; the handler
                                        // is remembered so the same lambda is passed on every
                                        // recomposition.
                                        OutlinedTextField(
                                            value = newSender.value,
                                            onValueChange = remember { { newSender.value = it.take(20) } },
                                            modifier = Modifier.weight(1f),
                                            label = { Text("Sender") },
                                            singleLine = true,
                                        )
                                        // The name is capped at 40 characters in the same way.
                                        OutlinedTextField(
                                            value = newName.value,
                                            onValueChange = remember { { newName.value = it.take(40) } },
                                            modifier = Modifier.weight(1f),
                                            label = { Text("Name") },
                                            singleLine = true,
                                        )
                                    }
                                    // Validity is checked on the normalized sender, so input that
                                    // SmsParser.normalizeSender reduces to an empty string keeps
                                    // the button disabled, as does a name of only spaces.
                                    val canAdd = newSender.value.let(SmsParser::normalizeSender).isNotEmpty() &&
                                        !newName.value.isBlank()
                                    // The stored entry keeps the trimmed text as typed, but
                                    // duplicates are matched by normalized form, so adding a
                                    // spelling that normalizes like an existing sender replaces
                                    // that entry and appends the new one at the end; clearing both
                                    // fields afterwards turns canAdd false again.
                                    TextButton(
                                        onClick = {
                                            val s = CustomSender(newSender.value.trim(), newName.value.trim())
                                            // Replace any existing entry for the same normalized sender
                                            SmsImport.update(context) { cur ->
                                                cur.copy(customSenders = cur.customSenders
                                                    .filterNot { SmsParser.normalizeSender(it.sender) == SmsParser.normalizeSender(s.sender) } + s)
                                            }
                                            newSender.value = ""
                                            newName.value = ""
                                        },
                                        enabled = canAdd,
                                    ) { Text(nl("Add sender", "थप्नुहोस्"), color = colors.green) }
                                }
