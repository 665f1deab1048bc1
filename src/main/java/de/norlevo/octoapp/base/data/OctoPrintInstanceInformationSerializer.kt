package de.norlevo.octoapp.base.data

/**
 * Reads and writes the printer configurations kept by earlier app versions.
 */
class OctoPrintInstanceInformationSerializer
