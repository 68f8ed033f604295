/*
 * Compares parking places only by whether their id matches the recommended place. With a null
 * recommendation, every place with a non-null id compares equal.
 */
package com.example.parkiti

internal class RecommendedFirstComparator(
    private val recommendedParking: MainActivity.ParkingPlace?
) : Comparator<MainActivity.ParkingPlace> {
    override fun compare(leftPlace: MainActivity.ParkingPlace, rightPlace: MainActivity.ParkingPlace): Int {
        val leftIsOther = leftPlace.id != recommendedParking?.id
        val rightIsOther = rightPlace.id != recommendedParking?.id
        // The recommended parking sorts before all others.
        return compareValues(leftIsOther, rightIsOther)
    }
}
