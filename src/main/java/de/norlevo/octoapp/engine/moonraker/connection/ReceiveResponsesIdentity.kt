package de.norlevo.octoapp.engine.moonraker.connection

// Predicate that passes a Boolean through unchanged
internal class ReceiveResponsesIdentity : suspend (Boolean) -> Boolean by { it }
