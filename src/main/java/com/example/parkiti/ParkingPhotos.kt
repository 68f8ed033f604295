package com.example.parkiti

import android.graphics.Bitmap
import android.widget.ImageView

fun MainActivity.decodeParkingBitmap(bytes: ByteArray): Bitmap? = null

fun MainActivity.showParkingPhoto(image: ImageView, source: String) {}
