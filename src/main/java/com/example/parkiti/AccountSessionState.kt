/*
 * Guards async results with a revision counter that invalidate bumps, and builds login maps keyed
 * phone or email from one identifier.
 */
package com.example.parkiti

class AccountSessionState {
    var revision = 0L
        private set

    fun invalidate() {
        revision++
    }

    fun isCurrent(requestRevision: Long): Boolean = requestRevision == revision

    fun accepts(requestRevision: Long, requestToken: String, currentToken: String): Boolean =
        isCurrent(requestRevision) && requestToken.isNotBlank() && requestToken == currentToken
}

fun loginCredentials(identifier: String, password: String): Map<String, String> {
    val value = identifier.trim()
    // E.g. " +1 (555) 010-0199" trims, matches, and becomes phone "15550100199"; any '@' forces
    // email.
    val isPhone = '@' !in value && value.matches(Regex("""[+0-9\s().-]+"""))
    val key = if (isPhone) "phone" else "email"
    val normalized = if (isPhone) value.filter(Char::isDigit) else value
    return mapOf(key to normalized, "password" to password)
}
