package de.norlevo.octoapp.base.data.source

/**
 * G-code files downloaded from the printer for the preview.
 */
class RemoteGcodeFileDataSource : GcodeFileDataSource
