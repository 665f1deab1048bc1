package de.norlevo.octoapp.base.data.repository

/**
 * The extrusion lengths used recently, offered as shortcuts.
 */
class ExtrusionHistoryRepository
