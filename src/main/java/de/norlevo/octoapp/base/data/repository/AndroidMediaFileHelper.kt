package de.norlevo.octoapp.base.data.repository

/**
 * Hands media files of the [MediaFileRepository] to Android.
 */
class AndroidMediaFileHelper(mediaFileRepository: MediaFileRepository)
