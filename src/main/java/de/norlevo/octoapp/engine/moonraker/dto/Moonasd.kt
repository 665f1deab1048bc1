package de.norlevo.octoapp.engine.moonraker.dto
