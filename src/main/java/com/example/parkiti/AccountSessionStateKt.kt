@file:JvmName("AccountSessionStateKt")

package com.example.parkiti

import java.io.IOException

@Throws(IOException::class)
fun loginCredentials(identifier: String, password: String): Map<String, String> {
    val value = identifier.trim()
    val isPhone = '@' !in value && value.matches(Regex("""[+0-9\s().-]+"""))
    val key = if (isPhone) "phone" else "email"
    // Phones keep digits only, so "+1 (23) 45-6" becomes "123456" and the plus is dropped; emails
    // stay trimmed as typed.
    val normalized = if (isPhone) value.filter(Char::isDigit) else value
    return mapOf(key to normalized, "password" to password)
}
