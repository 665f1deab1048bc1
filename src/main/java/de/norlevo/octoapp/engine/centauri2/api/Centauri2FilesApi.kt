package de.norlevo.octoapp.engine.centauri2.api

private const val Centauri2HttpPort = 80
/**
 * Uploads are sent in 1 MiB (1,048,576-byte) chunks.
 */
private const val Centauri2UploadChunkSize = 1024 * 1024

private const val logTag = "Centauri2FilesApi"
