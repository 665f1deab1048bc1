/*
 * Plain illegal-state error whose message names the missing FTP path.
 */
package de.norlevo.octoapp.engine.bambu.exceptions

class FileNotFoundOnBambuFtpException(path: String) : IllegalStateException("File not found on Bambu FTP: $path")
