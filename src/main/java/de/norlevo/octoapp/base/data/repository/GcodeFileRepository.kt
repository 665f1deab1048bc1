package de.norlevo.octoapp.base.data.repository

/**
 * The G-code files of the preview, from the device or the printer.
 */
class GcodeFileRepository
