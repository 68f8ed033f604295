/*
 * Distinguishes two charging data sources, OpenStreetMap and Open Charge Map, as enum constants.
 */
package com.example.parkiti

enum class ChargingSource { OPEN_STREET_MAP, OPEN_CHARGE_MAP }
