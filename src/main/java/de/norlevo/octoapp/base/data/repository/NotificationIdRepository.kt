package de.norlevo.octoapp.base.data.repository

/**
 * The ids of the notifications shown for each printer.
 */
class NotificationIdRepository
