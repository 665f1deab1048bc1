package de.norlevo.octoapp.base.data.repository

/**
 * The temperature history of each printer, for the temperature chart.
 */
class TemperatureDataRepository
