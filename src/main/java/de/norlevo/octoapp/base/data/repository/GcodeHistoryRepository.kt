package de.norlevo.octoapp.base.data.repository

/**
 * The G-code commands sent recently, offered as shortcuts.
 */
class GcodeHistoryRepository
