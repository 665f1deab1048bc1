/*
 * Pixel width and height of a bitmap, taken straight from it.
 */
package de.norlevo.octoapp.sharedexternalapis.mjpeg

import android.graphics.Bitmap

fun Bitmap.getWidthPx() = width

fun Bitmap.getHeightPx() = height
