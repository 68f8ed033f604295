/*
 * Reads the wallet balance on the IO dispatcher and writes it into two text views. A reply that
 * comes back after the session changed is dropped, and a 401 sends the user back to login.
 */
package com.example.parkiti

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the wallet balance in the driver header and the payment panel.
 */
internal fun MainActivity.refreshWallet() {
    // The token and revision are taken before launching, so isCurrentSession can tell a reply from
    // an older session.
    val token = currentApiToken()
    val revision = accountSessionState.revision
    lifecycleScope.launch {
        val response = runCatching { withContext(Dispatchers.IO) { fetchWalletResponse(token) } }.getOrNull()
        if (!isCurrentSession(token, revision)) return@launch
        if (response?.code() == 401) return@launch showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
        // A thrown error, a non-2xx status or a missing balance all leave this null, so both views
        // show the refresh-failed text.
        val balance = response?.takeIf { it.isSuccessful }?.body()?.balanceDh?.let(::localizedAmountValue)
        findViewById<TextView>(R.id.textWalletBalance).text = balance ?: localizedString(R.string.ui_balance_refresh_failed)
        findViewById<TextView>(R.id.textWalletPaymentBalance).text =
            balance?.let { localizedString(R.string.ui_balance_available, it) } ?: localizedString(R.string.ui_balance_refresh_failed)
    }
}
