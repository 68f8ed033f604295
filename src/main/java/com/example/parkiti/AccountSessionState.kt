package com.example.parkiti

class AccountSessionState {
    var revision = 0L
        private set

    fun invalidate() {
        revision++
    }

    fun isCurrent(requestRevision: Long): Boolean = requestRevision == revision

    /**
     * Blank tokens never match, even when the request token and current token are both blank.
     */
    fun accepts(requestRevision: Long, requestToken: String, currentToken: String): Boolean =
        isCurrent(requestRevision) && requestToken.isNotBlank() && requestToken == currentToken
}
