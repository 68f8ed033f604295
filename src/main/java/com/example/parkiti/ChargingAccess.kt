/*
 * Lists the six access categories a charging entry can take, including an UNKNOWN constant.
 */
package com.example.parkiti

enum class ChargingAccess { PUBLIC, CUSTOMERS, CONDITIONAL, MEMBERSHIP, NOTICE, UNKNOWN }
