package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

// Combines the splash state, the known configs and the quick switch flag into one value.
internal suspend fun splashDiscoverTransform(
    isSplashShown: Boolean,
    configs: Map<String, PrinterConfigurationV3>,
    hasQuickSwitch: Boolean,
): Triple<Boolean, Map<String, PrinterConfigurationV3>, Boolean> = Triple(isSplashShown, configs, hasQuickSwitch)
