/*
 * The four ways a payment method can be displayed.
 */
package com.example.parkiti

enum class PaymentDisplayMethod { CASH, WALLET, BANK, ONLINE }
