package com.zenladex.care.account

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspend wrapper for Google Play Services [Task]s.
 */
private suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        // A failed Task rethrows its exception in the awaiting coroutine.
        addOnFailureListener { cont.resumeWithException(it) }
    }
