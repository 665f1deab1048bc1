package de.norlevo.octoapp.sharedcommon.tls

/**
 * Selects how TcpSocketFactory makes sockets; this platform has one way.
 */
interface TcpSocketEngine
