package com.telriRen.gov.np.ui.notes

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.record.RecordingsApi

import kotlinx.coroutines.CoroutineScope

// Plays the i-th part of the recording.
internal class LabellerPlayAction(
    private val i: Int, private val r: RecordingsApi.Result, private val scope: CoroutineScope,
    private val player: MutableState<MediaPlayer?>, private val playingIdx: MutableState<Int?>,
) : () -> Unit { override fun invoke() { labellerPlay(r, scope, player, playingIdx, i) } }
