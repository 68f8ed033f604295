/*
 * Handles image uris picked for a parking. It loads them on the IO dispatcher up to the free slots
 * and appends only new photos to the shared Ref-held list. It then keeps the main-photo index in
 * range, re-renders the preview and reports the result in a toast.
 */
package com.example.parkiti

import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GuardianPhotoPicker(
    private val parkingPhotos: Ref.ObjectRef<MutableList<String>>,
    private val activity: MainActivity,
    private val mainParkingPhotoIndex: Ref.IntRef,
    private val parkingPhotosPreview: LinearLayout,
    private val parkingPhotosStatus: TextView,
) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>) {
        // An empty selection ends here with no toast.
        if (uris.isNotEmpty()) {
            // Only load as many images as there are free photo slots (at most 6 photos in total).
            val availableSlots = (6 - parkingPhotos.element.size)
                .coerceAtLeast(0)
            if (availableSlots == 0) {
                Toast.makeText(
                    activity,
                    activity.localizedString(R.string.ui_photos_maximum, 6),
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                // lifecycleScope resumes on the main thread after withContext, so the list and the
                // views below are changed on the UI thread.
                activity.lifecycleScope.launch {
                    // Load the selected images off the UI thread.
                    val importedPhotos = withContext(Dispatchers.IO) {
                        activity.selectedGuardianImages(
                            uris,
                            availableSlots,
                        )
                    }
                    // Photos already in the list are skipped, so the toast counts only new ones;
                    // for example, existing [a] and imported [a, b] adds only b.
                    val existingPhotos = parkingPhotos.element.toSet()
                    val addedPhotos = importedPhotos.filterNot { photo -> photo in existingPhotos }
                    parkingPhotos.element.addAll(addedPhotos)
                    // The guard is needed because coerceIn(0, -1) throws on an empty list. For
                    // example, index 5 with 3 photos becomes 2.
                    if (parkingPhotos.element.isNotEmpty()) {
                        mainParkingPhotoIndex.element =
                            mainParkingPhotoIndex.element.coerceIn(
                                0,
                                parkingPhotos.element.lastIndex,
                            )
                    }
                    MainActivity.renderParkingPhotos(
                        container = parkingPhotosPreview,
                        parkingPhotos = parkingPhotos,
                        status = parkingPhotosStatus,
                        activity = activity,
                        mainPhotoIndex = mainParkingPhotoIndex,
                    )
                    // Every picked uri that did not end up as a photo counts as lost; when some
                    // photos still loaded, this case is checked first. For example, 3 uris giving
                    // 1 photo leaves 2 lost.
                    val lostPhotos = uris.size - importedPhotos.size
                    // Duplicates removed above are not counted as lost, so a fully loaded but
                    // partly duplicate pick still reaches the added-count message.
                    val message = when {
                        lostPhotos > 0 && importedPhotos.isNotEmpty() ->
                            activity.localizedString(R.string.ui_photos_partial_failure)
                        importedPhotos.isEmpty() ->
                            activity.localizedString(R.string.ui_photos_none_valid)
                        else -> activity.localizedString(
                            R.string.ui_photos_added,
                            addedPhotos.size,
                        )
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
