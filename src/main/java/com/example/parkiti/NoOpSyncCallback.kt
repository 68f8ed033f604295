/*
 * Provides a callback that does nothing and returns Unit when invoked.
 */
package com.example.parkiti

internal object NoOpSyncCallback : () -> Unit {
    override fun invoke() = Unit
}
