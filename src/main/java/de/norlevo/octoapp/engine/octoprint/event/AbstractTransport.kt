/*
 * Declares an empty abstract class with no members, visible only inside this module.
 */
package de.norlevo.octoapp.engine.octoprint.event

internal abstract class AbstractTransport
