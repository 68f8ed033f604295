package com.example.parkiti

import java.io.IOException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * Runs block up to three times while it fails with a transient network failure, waiting 500 ms,
 * then 1 s; any other failure, and the third one, reach the caller.
 */
suspend fun <T> MainActivity.retryTransientNetworkRequest(block: suspend () -> T): T {
    repeat(2) { attempt ->
        try {
            return block()
        } catch (error: Exception) {
            if (!isTransientNetworkFailure(error)) throw error
            delay(500L * (attempt + 1))
        }
    }
    return block()
}

/**
 * An I/O failure in the error or its direct cause, or a gateway error of the server.
 */
fun MainActivity.isTransientNetworkFailure(error: Throwable): Boolean =
    listOfNotNull(error, error.causeOfFailure).any { cause ->
        cause is IOException || (cause is HttpException && cause.code() in 502..504)
    }

fun MainActivity.isUnauthorized(error: Throwable): Boolean = (error as? HttpException)?.code() == 401
