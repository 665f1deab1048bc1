/*
 * Wraps a list of file roots in a type that is itself a List.
 */
package de.norlevo.octoapp.engine.moonraker.dto

/**
 * The result of server.files.roots.
 */
data class MoonrakerFileRootList(val roots: List<MoonrakerFileRoot>) : List<MoonrakerFileRoot> by roots

@JvmName("wrapRoots")
fun List<MoonrakerFileRoot>.wrap() = MoonrakerFileRootList(this)
