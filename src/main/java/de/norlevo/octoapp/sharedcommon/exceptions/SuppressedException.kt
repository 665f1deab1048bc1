package de.norlevo.octoapp.sharedcommon.exceptions

/**
 * Marks exceptions that are expected in normal operation and are not reported as crashes.
 */
interface SuppressedException
