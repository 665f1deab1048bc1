/*
 * Speaks FTP, or FTPS with TLS set up at connect, to a server over one control socket. connect
 * opens that socket, builds a Handler that reads the 220 greeting, logs in and works out the
 * server's time zone, runs the caller's block against it, and runs a closing step in a finally
 * block. Each Handler operation writes one command line and checks the three-digit reply code.
 * Transfers use a passive-mode data socket opened per command and closed before the final 226
 * reply is read. Directory listings become FtpListItem values dated in the detected time zone.
 */
package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.engine.bambu.exceptions.FileNotFoundOnBambuFtpException
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.tls.TcpSocket
import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory
import de.norlevo.octoapp.sharedcommon.tls.readLine
import de.norlevo.octoapp.sharedcommon.tls.writeLine
import io.github.aakira.napier.Napier
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

class BambuFtpClient(
    val host: String,
    val port: Int,
    val user: String,
    val accessToken: String,
    val connectTimeout: Duration,
    val useFtps: Boolean = true,
    logTag: String
) {
    /**
     * The given tag is suffixed with "/FTP", so every log line from this client and its Handler
     * can be filtered apart from other traffic under the same base tag.
     */
    private val logTag = "$logTag/FTP"

    /**
     * Runs on Dispatchers.IO and returns whatever block returns. The control socket is closed by
     * use when this returns or throws, so a Handler must not be kept past block.
     */
    suspend fun <T> connect(block: suspend Handler.() -> T) = withContext(Dispatchers.IO) {
        TcpSocketFactory.makeSocket().use { socket ->
            Napier.i(tag = logTag, message = "==> [CMD] ftp://$host:$port")
            // With TLS the handshake happens at connect, before any FTP bytes, and it is given
            // Constants.bambuTlsCert as the server certificates. Plain opens an unencrypted socket
            // instead.
            val protocol = if (useFtps) TcpSocket.Protocol.Tls(
                serverCertificates = Constants.bambuTlsCert
            ) else TcpSocket.Protocol.Plain
            socket.connect(
                host, port, protocol, connectTimeout
            )

            Napier.i(tag = logTag, message = "<== [CMD] ftp://$host:$port")
            // This is the suspending companion invoke, not the private constructor, so the
            // greeting check and login run here. If they throw, block never runs and the finally
            // below is never reached.
            Handler(
                socket = socket,
                host = host,
                port = port,
                user = user,
                logTag = logTag,
                accessToken = accessToken,
                connectTimeout = connectTimeout
            ).run {
                try {
                    block()
                } finally {
                    // NonCancellable lets the closing step still suspend and talk to the socket
                    // when block ended because the caller's coroutine was cancelled.
                    withContext(NonCancellable) {
                        ConnectQuit(this@run)(this)
                    }
                }
            }
        }
    }

    /**
     * The constructor is private, so every Handler comes from the companion invoke and is already
     * greeted and logged in. All commands share cmdSocket, which has no locking, so calls on one
     * Handler must not overlap.
     */
    class Handler private constructor(
        private val cmdSocket: TcpSocket,
        private val host: String,
        private val port: Int,
        private val user: String,
        private val accessToken: String,
        private val connectTimeout: Duration,
        private val logTag: String,
    ) {
        /**
         * Stays UTC until detectServerTimeZone runs during login. list reads it to turn listing
         * dates into instants.
         */
        private var serverTimeZone: TimeZone = TimeZone.UTC

        /**
         * Writes QUIT without waiting for the server's reply.
         */
        suspend fun quit() {
            log("==> ftp://$host:$port / QUIT")
            cmdSocket.writeLine("QUIT\r\n")
            cmdSocket.flush()
        }

        /**
         * Passing null sends a bare "LIST" for the current directory. Lines that FtpListItem.parse
         * rejects, such as blank or short lines, are dropped by mapNotNull rather than failing the
         * call.
         */
        suspend fun list(path: String? = null) = sendCommandWithDataConnection(cmd = listOfNotNull("LIST", path).joinToString(" ")) { dataSocket ->
            readFully(dataSocket).lines().mapNotNull { line ->
                FtpListItem.parse(line, serverTimeZone)
            }
        }

        suspend fun changeDirectory(path: String) = sendCommand(cmd = "CWD $path").let { response ->
            if (response.status != 250) {
                throw IllegalArgumentException("Failed to change directory to $path, got $response")
            }
        }

        /**
         * Renaming is a two-step exchange. RNFR must get 350 (pending further information) before
         * RNTO is sent, and RNTO must then get 250.
         */
        suspend fun move(path: String, newPath: String) = sendCommand(cmd = "RNFR $path").let { response ->
            if (response.status != 350) {
                throw IllegalArgumentException("Failed to rename file from $path to $newPath, got $response (1)")
            } else {
                sendCommand(cmd = "RNTO $newPath")
            }.let { newResponse ->
                if (newResponse.status != 250) {
                    throw IllegalArgumentException("Failed to rename file from $path to $newPath, got $newResponse (2)")
                }
            }
        }

        suspend fun makeDirectory(path: String) = sendCommand(cmd = "MKD $path").let { response ->
            // 257 is the success reply to MKD (RFC 959)
            if (response.status != 257) {
                throw IllegalArgumentException("Failed to create directory at $path, got $response")
            }
        }

        suspend fun delete(path: String) = sendCommand(cmd = "DELE $path").let { response ->
            if (response.status != 250) {
                throw IllegalArgumentException("Failed to delete file at $path, got $response")
            }
        }

        /**
         * SIZE runs first, so a missing file surfaces as FileNotFoundOnBambuFtpException on reply
         * 550 before any data socket is opened.
         */
        suspend fun download(path: String, consume: suspend (ByteArray, Int, Int) -> Unit) {
            sendCommand(cmd = "SIZE $path").let { response ->
                if (response.status == 550) {
                    throw FileNotFoundOnBambuFtpException(path)
                } else if (response.status != 213) {
                    throw IllegalArgumentException("Failed to get size of file at $path, got $response")
                }
                // The 213 reply text must be a plain decimal that fits in an Int, otherwise toInt
                // throws NumberFormatException. The value is handed to the read loop as the
                // expected byte count.
                response.text.toInt()
            }.let { size ->
                sendCommandWithDataConnection(cmd = "RETR $path", block = DownloadReadLoop(consume, size)::invoke)
            }
        }

        suspend fun upload(path: String, source: suspend (suspend (ByteArray) -> Unit) -> Unit) {
            sendCommand(cmd = "TYPE I").let { typeResponse ->
                if (typeResponse.status != 200) {
                    throw IllegalArgumentException("Failed to move to binary mode, got $typeResponse")
                }
            }
            // The data socket is flushed before it is closed and the 226 reply is awaited.
            sendCommandWithDataConnection(cmd = "STOR $path", block = UploadSource(source)::invoke)
        }

        private suspend fun authenticateFtpConnection() {
            // Log in
            log("Authenticating FTP connection")
            // Reply 230 to USER means no password is needed. Reply 331 asks for PASS, and 530 to
            // PASS means the token was rejected.
            sendCommand(cmd = "USER $user").also { userResponse ->
                if (userResponse.status == 230) {
                    log("Logged in without password")
                } else if (userResponse.status == 331) {
                    sendCommand(cmd = "PASS $accessToken").also { passResponse ->
                        if (passResponse.status == 230) {
                            log("Logged in with password")
                        } else if (passResponse.status == 530) {
                            throw IOException("Authentication failed")
                        } else {
                            throw IOException("Expected status 230 or 331 as greeting, got $passResponse")
                        }
                    }
                } else {
                    throw IOException("Expected status 230 or 331 as user response, got $userResponse")
                }
            }

            // Buffer size
            sendCommand(cmd = "PBSZ 0")

            // Encryption
            sendCommand(cmd = "PROT P")

            // Determine server timezone by MDTM of epoch 0
            detectServerTimeZone()
        }

        /**
         * Falls back to UTC+08:00 if the reply is missing, malformed, out of range or throws.
         * Example: a reply of 19700101080000 read as UTC is 28800 seconds. That gives 8 hours and
         * 0 minutes, so the zone becomes "UTC+08:00". A reply of 19691231200000 gives -14400, so
         * the zone becomes "UTC-04:00".
         */
        private suspend fun detectServerTimeZone() {
            var tz = TimeZone.of("UTC+08:00")
            try {
                val response = sendCommand(cmd = "MDTM")
                if (response.status == 213 && response.text.trim().length >= 14) {
                    val s = response.text.trim()
                    // Parse YYYYMMDDhhmmss
                    val year = s.substring(0, 4).toInt()
                    val month = s.substring(4, 6).toInt()
                    val day = s.substring(6, 8).toInt()
                    val hour = s.substring(8, 10).toInt()
                    val minute = s.substring(10, 12).toInt()
                    val second = s.substring(12, 14).toInt()
                    val epochSeconds = LocalDateTime(year, month, day, hour, minute, second).toInstant(TimeZone.UTC).epochSeconds.toInt()
                    val diffSeconds = epochSeconds.toInt()
                    // The diff should be within 24 hours either side of epoch 0
                    if (diffSeconds !in -86400..86400) {
                        log("MDTM returned unexpected date: $s, not epoch 0")
                    } else {
                        val sign = if (diffSeconds >= 0) '+' else '-'
                        val absSeconds = kotlin.math.abs(diffSeconds)
                        val hours = absSeconds / 3600
                        val minutes = (absSeconds % 3600) / 60
                        val tzString = "UTC$sign${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}"
                        tz = TimeZone.of(tzString)
                    }
                }
            } catch (e: Exception) {
                Napier.w(throwable = e, tag = logTag, message = "Failed to detect server timezone, falling back to $tz")
            }

            serverTimeZone = tz
            log("Using server timezone: $serverTimeZone")
        }

        /**
         * Sends PASV, connects a data socket, sends cmd and expects 150, then hands the data
         * socket to block. The data socket is closed before the 226 completion reply is read from
         * the control socket.
         */
        private suspend fun <T> sendCommandWithDataConnection(cmd: String, block: suspend (dataSocket: TcpSocket) -> T): T {
            return sendCommand(cmd = "PASV").let { response ->
                if (response.status != 227) {
                    throw IllegalArgumentException("Expected status 227, got $response")
                }
                // groupValues holds the whole match followed by six groups, so drop(5).take(2)
                // picks the two port numbers. Example: "(192,168,1,5,39,16)" gives 39*256+16 =
                // 10000. The four address numbers are ignored, and the data connection goes to the
                // same host as the control connection.
                Regex(".*\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\).*").matchEntire(response.text)?.groupValues?.drop(5)?.take(2)?.let { (high, low) ->
                    high.toInt() * 256 + low.toInt()
                } ?: throw IOException("Could not parse PASV response")
            }.let { port ->
                TcpSocketFactory.makeSocket().use { dataSocket ->
                    Napier.i(tag = logTag, message = "==> [DATA] ftp://$host:$port (Start)")
                    // The data socket copies the control socket's protocol, so with TLS on the
                    // control socket the data channel is TLS too, which matches the PROT P sent at
                    // login.
                    dataSocket.connect(host, port, cmdSocket.currentProtocol, connectTimeout)
                    sendCommand(cmd = cmd).let { commandResponse ->
                        if (commandResponse.status != 150) {
                            throw IllegalArgumentException("Expected status 150, got $commandResponse")
                        }
                    }
                    block(dataSocket)
                }.also {
                    Napier.i(tag = logTag, message = "==> [DATA] ftp://$host:$port (End)")
                    // Runs in also, after use has closed the data socket, so the server sees end
                    // of data before the 226 is awaited. A block that throws skips this read.
                    readFtpResponse(cmdSocket).let { response ->
                        log("RESPONSE $response")
                        log("<== [DATA] ftp://$host:$port ($response)")
                        if (response.status != 226) {
                            throw IllegalArgumentException("Expected status 226, got $response")
                        }
                    }
                }
            }
        }

        /**
         * A reply line with a space after its code is the last one. A hyphen there, as in "150-",
         * means more lines follow. Text after the four-character prefix is joined across lines,
         * and the status comes from the final line. Each line must have at least four characters,
         * or line[3] throws.
         */
        private suspend fun readFtpResponse(socket: TcpSocket): FtpResponse {
            var text = StringBuilder()
            while (true) {
                val line = socket.readLine() ?: throw IOException("Connection closed, null response received")
                val last = line[3] == ' '
                text = text.append(line.drop(4)).append("\n\r")
                val status = line.take(3).toInt()
                if (last) {
                    return FtpResponse(status, text.toString().trim())
                }
            }
        }

        /**
         * PASS commands are masked before logging, but the full command still goes over the
         * socket. Each call blocks until the complete reply has been read.
         */
        private suspend fun sendCommand(cmd: String): FtpResponse {
            // Keep the access token out of the log
            val loggedCmd = if (cmd.startsWith("PASS ")) "PASS ***" else cmd
            log("==> ftp://$host:$port / $loggedCmd")
            cmdSocket.writeLine("$cmd\r\n")
            cmdSocket.flush()
            return readFtpResponse(cmdSocket).apply {
                log("<== ftp://$host:$port / $status: $text")
            }
        }

        /**
         * Collects 1024-byte chunks until read returns null at end of stream. The result is
         * decoded as UTF-8.
         */
        private suspend fun readFully(socket: TcpSocket): String {
            var bytes = ByteArray(0)
            while (true) {
                val block = socket.read(1024) ?: break
                bytes += block
            }
            return bytes.decodeToString()
        }

        private fun log(string: String) = Napier.i(tag = logTag, message = string)

        private data class FtpResponse(val status: Int, val text: String)

        companion object {
            suspend operator fun invoke(
                socket: TcpSocket,
                host: String,
                port: Int,
                user: String,
                logTag: String,
                accessToken: String,
                connectTimeout: Duration
            ): Handler {
                return Handler(
                    cmdSocket = socket,
                    host = host,
                    port = port,
                    user = user,
                    logTag = logTag,
                    accessToken = accessToken,
                    connectTimeout = connectTimeout
                ).also {
                    // The server speaks first, so its 220 greeting must be read before any command
                    // is sent. Login follows at once, so the returned Handler is ready for
                    // commands.
                    it.readFtpResponse(socket).let { response ->
                        if (response.status != 220) {
                            throw IOException("Expected status 220 as greeting, got $response")
                        }
                    }
                    it.authenticateFtpConnection()
                }

            }
        }
    }

    data class FtpListItem(
        val name: String,
        val date: Instant,
        val isDirectory: Boolean,
        val size: Long
    ) {
        companion object {
            /**
             * Expects a Unix ls-style line: permissions, links, owner, group, size, month, day,
             * then a year or HH:MM, then the name. A line with fewer than nine
             * whitespace-separated fields returns null, and any parse error is logged and also
             * returns null.
             */
            fun parse(line: String, serverTimeZone: TimeZone = TimeZone.UTC): FtpListItem? {
                try {
                    // With limit 9, the ninth element keeps the rest of the line, internal spaces
                    // included, so names containing spaces survive.
                    val parts = line.split(Regex("\\s+"), limit = 9)
                    if (parts.size > 8) {
                        val monthStr = parts[5]
                        val dayStr = parts[6]
                        val yearOrTime = parts[7]
                        // A HH:MM field means a recent entry with no year shown, so the year is
                        // taken from today's date in the server's time zone.
                        val year = if (yearOrTime.contains(":")) null else yearOrTime
                        val time = if (yearOrTime.contains(":")) yearOrTime else null
                        val yearInt = year?.toInt() ?: Clock.System.now().toLocalDateTime(serverTimeZone).year
                        val month = when (monthStr) {
                            "Jan" -> Month.JANUARY
                            "Feb" -> Month.FEBRUARY
                            "Mar" -> Month.MARCH
                            "Apr" -> Month.APRIL
                            "May" -> Month.MAY
                            "Jun" -> Month.JUNE
                            "Jul" -> Month.JULY
                            "Aug" -> Month.AUGUST
                            "Sep" -> Month.SEPTEMBER
                            "Oct" -> Month.OCTOBER
                            "Nov" -> Month.NOVEMBER
                            "Dec" -> Month.DECEMBER
                            else -> throw IllegalStateException("Unexpected month: $monthStr")
                        }
                        val day = dayStr.toInt()
                        val hour = time?.split(":")?.get(0)?.toInt() ?: 0
                        val minute = time?.split(":")?.get(1)?.toInt() ?: 0
                        val date = LocalDateTime(year = yearInt, month = month, day = day, hour = hour, minute = minute, second = 0, nanosecond = 0).toInstant(serverTimeZone).let {
                            // A date more than one day ahead of now is moved back a year. Example:
                            // "Dec 30 10:00" read in early January would land eleven months ahead
                            // in the current year, so the previous year is used.
                            if (it > Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))) {
                                LocalDateTime(year = yearInt - 1, month = month, day = day, hour = hour, minute = minute, second = 0, nanosecond = 0)
                            } else {
                                LocalDateTime(year = yearInt, month = month, day = day, hour = hour, minute = minute, second = 0, nanosecond = 0)
                            }
                        }

                        return FtpListItem(
                            name = parts.drop(8).joinToString(" "),
                            date = date.toInstant(serverTimeZone),
                            isDirectory = parts[0][0] == 'd',
                            size = parts[4].toLong()
                        )
                    }
                    return null
                } catch (e: Exception) {
                    Napier.e(message = "Failed to parse list line: $line", throwable = e, tag = "FtpListItem")
                    return null
                }
            }
        }
    }
}
