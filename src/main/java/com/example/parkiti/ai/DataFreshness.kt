/*
 * How recent a parking's source update time is; UNKNOWN covers missing or future times.
 */
package com.example.parkiti.ai

enum class DataFreshness { FRESH, STALE, UNKNOWN }
