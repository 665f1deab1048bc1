package de.norlevo.octoapp.base.data.source

/**
 * G-code files kept on the device for the preview.
 */
class LocalGcodeFileDataSource : GcodeFileDataSource
