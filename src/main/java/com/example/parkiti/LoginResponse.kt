package com.example.parkiti

/**
 * Sign-in, registration and e-mail verification answer. The account's role and name come in the
 * nested user object; a top-level value, when the server sends one, wins.
 */
data class LoginResponse(
    val success: Boolean = false,
    val token: String? = null,
    val role: String? = null,
    val name: String? = null,
    val message: String? = null,
    val user: Map<String, Any?>? = null
) {
    fun resolvedToken(): String? = token?.takeIf { it.isNotBlank() }

    fun resolvedRole(): String? = role?.takeIf { it.isNotBlank() } ?: user?.get("role")?.toString()

    fun resolvedName(): String? = name?.takeIf { it.isNotBlank() } ?: user?.get("name")?.toString()
}
