package com.example.parkiti.ai

/** In-memory availability history per parking, oldest sample first. */
class ParkingHistoryStore(private val maxSamplesPerParking: Int = 200) {
    private val samplesByPoi = mutableMapOf<String, MutableList<AvailabilitySample>>()

    @Synchronized
    fun record(
        poiId: String,
        totalSpaces: Int,
        availableSpaces: Int,
        sourceUpdatedAtMs: Long?,
        sampledAtMs: Long
    ) {
        val samples = samplesByPoi.getOrPut(poiId) { mutableListOf() }
        val latest = samples.lastOrNull()
        // Re-reading an unchanged source value adds no information and would flatten the trend,
        // so a repeat of the latest reading is dropped whatever its sample time.
        if (latest != null && latest.totalSpaces == totalSpaces &&
            latest.availableSpaces == availableSpaces && latest.sourceUpdatedAtMs == sourceUpdatedAtMs
        ) return
        val sample = AvailabilitySample(totalSpaces, availableSpaces, sourceUpdatedAtMs, sampledAtMs)
        // Insert after every sample not newer than this one, so a late sample keeps the order.
        samples.add(samples.indexOfLast { it.sampledAtMs <= sampledAtMs } + 1, sample)
        if (samples.size > maxSamplesPerParking) samples.removeAt(0)
    }

    @Synchronized
    fun history(poiId: String): List<AvailabilitySample> = samplesByPoi[poiId]?.toList().orEmpty()
}
