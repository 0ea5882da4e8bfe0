/*
 * Holds the suspended state of MailSearchScreenRun between resumptions. The label records where to
 * resume, the saved fields keep values across suspensions, and invokeSuspend re-enters the
 * function with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.telriRen.gov.np.mail.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation that keeps the suspended state of [MailSearchScreenRun] between resumptions.
 */
internal class MailSearchScreenRun1(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField
    var label: Int = 0

    var result: Result<Any?> = Result.success(null)

    @JvmField
    var savedValue0: Any? = null

    @JvmField
    var savedValue1: Any? = null

    @JvmField
    var savedValue2: Any? = null

    @JvmField
    var savedValue3: Any? = null

    @JvmField
    var savedValue4: Any? = null

    @JvmField
    var savedFlag: Boolean = false

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resumption for MailSearchScreenRun, and the lower bits still hold
        // the resume point.
        label = label or Int.MIN_VALUE
        return MailSearchScreenRun(null, null, null, null, null, null, false, this)
    }
}
