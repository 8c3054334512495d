package com.norvivan.androidapp.network

import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * Request block of the reified GET helper. It only works when inlined at a call site,
 * so invoking it directly always fails.
 */
class ApiClientGetClosure2 : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> {
        Intrinsics.throwUndefinedForReified()
        throw NullPointerException()
    }
}
