/*
 * Exposes a throwable's direct cause, or null when it has none.
 */
package com.example.parkiti

internal val Throwable.causeOfFailure: Throwable?
    get() {
        return cause
    }
