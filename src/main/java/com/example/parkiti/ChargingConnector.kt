/*
 * Pairs a connector standard name with an output string that may be null.
 */
package com.example.parkiti

data class ChargingConnector(val standard: String, val output: String?)
