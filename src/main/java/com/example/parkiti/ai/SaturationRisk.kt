/*
 * Levels picked from forecast occupancy: HIGH from 0.9, MEDIUM from 0.7.
 */
package com.example.parkiti.ai

enum class SaturationRisk { LOW, MEDIUM, HIGH }
