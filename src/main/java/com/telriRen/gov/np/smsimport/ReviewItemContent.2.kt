package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.ReviewItemContent(
                                    items: List<InboxItem>,
                                    index: Int,
                                    colors: PaperColors,
                                    busy: MutableState<Boolean>,
                                    editing: MutableState<InboxItem?>,
                                    scope: CoroutineScope,
                                    context: Context,
                                    msg: MutableState<String>,
                                ) {
                                    val it = items[index]
                                    // Only the edit action is remembered. It is keyed on the item,
                                    // so a changed item gets a new one, while the save and delete
                                    // actions are rebuilt on every recomposition. Reading
                                    // busy.value here recomposes the card when busy changes.
                                    ReviewCard(
                                        colors = colors,
                                        item = it,
                                        busy = busy.value,
                                        onEdit = remember(it) { ReviewEditAction(it, editing) },
                                        onSave = ReviewSaveAction(it, scope, busy, context, msg),
                                        onDelete = ReviewDeleteAction(context, it),
                                    )
                                }
