/*
 * Turns a printer instance's cached error messages into one stream of red announcement lists. It
 * has two sources, Bambu HMS messages and generic printer error messages. The text for an HMS
 * entry comes from the local code table when the code is listed there. Otherwise it is scraped
 * from the wiki index page, which is fetched over HTTP; the scrape picks the code's blockquote, a
 * title and a link that suits the printer model. The fetched page and each per-model result are
 * kept in two maps for the object's lifetime and are never cleared. Each source starts with an
 * empty list, so the combined flow emits before any message arrives.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.bambu.models.BambuErrorMessage
import de.norlevo.octoapp.engine.bambu.models.BambuPrinterModel
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * One instance serves one printer instance, and its caches are not shared with other instances.
 */
class PrinterErrorAnnouncementsSource(
    private val printerProvider: PrinterEngineProvider,
    private val instanceId: String
) {

    /**
     * Built only when the wiki is first contacted, which happens only for an HMS code that the
     * local table lacks.
     */
    private val httpClient by lazy {
        DefaultHttpClient(
            HttpClientSettings(
                logTag = "BambuHMS",
            )
        )
    }

    /**
     * The HMS wiki; the system property `octoapp.bambuWikiUrl` points it elsewhere (runs and tests:
     * a local stand-in).
     */
    private val wikiUrl get() = System.getProperty("octoapp.bambuWikiUrl") ?: "https://wiki.bambulab.com"

    // Cache: key = "model/code", value = Pair(url, title)
    private val hmsUrlCache = mutableMapOf<String, Pair<String, String>>()
    /**
     * Set only after a 200 response. After a failure it stays null, so a later unresolved code
     * tries the fetch again.
     */
    private var hmsCachedIndexPage: String? = null

    /**
     * The HMS announcements come from Bambu error messages for this instance and are rebuilt in
     * full each time a message arrives.
     */
    private val bambuHms = printerProvider
        .passiveCachedMessageFlow(
            tag = "announcements/hms",
            clazz = BambuErrorMessage::class,
            instanceId = instanceId,
        )
        .onStart {
            // A leading null maps to an empty list, so combine below has a value from this side at
            // once and does not wait for the first HMS message.
            emit(null)
        }.map { message ->
            if (message == null) return@map emptyList<Announcement>()
            // A message with null entries gives an empty list, not an error.
            message.entries.orEmpty().map { e ->
                val code = e.formatCode()
                // Prefer local description map, fall back to wiki lookup
                val descFromMap = bambuErrors[code.replace("-", "")]
                // A local hit has no URL, so the announcement gets neither a learn-more link nor
                // its text.
                val (resolvedUrl, resolvedTitle) = if (descFromMap != null) {
                    null to descFromMap
                } else {
                    // This is a suspend call inside the flow's map, so a wiki fetch runs during
                    // collection. A slow fetch holds back the whole list for this message.
                    resolveHmsUrlAndTitle(code, message.printerModel)
                }
                // The id includes the entry timestamp, so the same code reported at two times
                // gives two distinct announcements. Only HmsError entries can be hidden.
                Announcement(
                    id = "bambu_hms_${code}_${e.timestamp}",
                    text = resolvedTitle,
                    learnMoreText = if (resolvedUrl != null) getString("learn_more") else null,
                    learnMoreLink = resolvedUrl,
                    canHide = e is BambuErrorMessage.Entry.HmsError,
                    redColor = true,
                )
            }
        }

    /**
     * Fetches the HMS wiki index page and caches it once fetched successfully.
     * Returns the full HTML content of the wiki's `/en/hms/home`
     */
    private suspend fun fetchHmsIndexPage(): String {
        // After one successful fetch, every later call returns the stored page and makes no
        // network request.
        hmsCachedIndexPage?.let { return it }
        return try {
            val response = httpClient.get("$wikiUrl/en/hms/home")
            // Any status other than 200 gives an empty string and stores nothing. Callers treat an
            // empty result as a failed fetch.
            if (response.status.value == 200) {
                val html = response.bodyAsText()
                hmsCachedIndexPage = html
                html
            } else {
                ""
            }
        } catch (e: Exception) {
            // A thrown exception is logged and handled like a non-200 response, so the caller sees
            // an empty string.
            Napier.e("Failed to fetch HMS index", e, "PrinterErrorAnnouncementsSource")
            ""
        }
    }

    /**
     * Resolves a specific HMS code to its wiki URL and human-readable title
     * by looking up the wiki index page.
     */
    private suspend fun resolveHmsUrlAndTitle(code: String, model: BambuPrinterModel): Pair<String, String> {
        // Check cache first (keyed per model)
        val cacheKey = "$model/$code"
        // The key includes the model because the chosen link depends on the model keywords.
        // Fallback results are cached too, so once this model/code pair resolves to the fallback
        // it stays there for the object's lifetime, even if a later fetch succeeds.
        hmsUrlCache[cacheKey]?.let { return it }

        // Normalized code for finding the right blockquote (dashes -> underscores, lowercase)
        val codeForLookup = code.replace("-", "_").lowercase()
        // The raw code
        val codeInWiki = code

        // Fallback defaults
        val fallbackUrl = "$wikiUrl/en/hms/home"
        // Used when the page cannot be fetched, when no block names the code, or when the block
        // has no matching strong heading.
        val fallbackTitle = "Bambu HMS: $code"

        // An empty string here always means the fetch failed or returned no body.
        val html = fetchHmsIndexPage()
        if (html.isEmpty()) {
            hmsUrlCache[cacheKey] = fallbackUrl to fallbackTitle
            return fallbackUrl to fallbackTitle
        }

        // Find the first blockquote mentioning the code, normalized or raw, ignoring case
        val blockArea = html.split("<blockquote>").firstOrNull { block ->
            block.contains(codeForLookup, ignoreCase = true) ||
                block.contains(codeInWiki, ignoreCase = true)
        }
        // The page loaded but no piece names the code, so both the URL and the title fall back.
        if (blockArea == null) {
            hmsUrlCache[cacheKey] = fallbackUrl to fallbackTitle
            return fallbackUrl to fallbackTitle
        }

        // Collect all hmscode links in the block as (absolute url, link text)
        val linkPattern = """href="(/en/[^"]+/troubleshooting/hmscode/[^"]+)"[^>]*>([^<]+)<""".toRegex(RegexOption.IGNORE_CASE)
        // Each match becomes a pair of the absolute URL and the trimmed link text. For example,
        // the anchor href="/en/x1/troubleshooting/hmscode/abc">X1 series< gives wikiUrl +
        // "/en/x1/troubleshooting/hmscode/abc" paired with "X1 series".
        val allLinks = linkPattern.findAll(blockArea).map { m ->
            wikiUrl + m.groupValues[1] to m.groupValues[2].trim()
        }.toList()

        // Prefer link whose text mentions one of the model keywords
        val modelKeywords = getHmsModelKeywords(model)
        // Keyword order decides among matches: the first keyword with a hit wins, and page order
        // only decides among links matching that keyword. Matching is by substring, so "A1" also
        // matches a title containing "A1 mini".
        // With no keyword hit, the first link is used.
        val bestLink = modelKeywords.firstNotNullOfOrNull { keyword ->
            allLinks.firstOrNull { (_, title) -> title.contains(keyword, ignoreCase = true) }
        } ?: allLinks.firstOrNull()

        // A block with no hmscode link still gets the index-page URL, and its title can still come
        // from the block below.
        val url = bestLink?.first ?: fallbackUrl

        // Extract the error title from the <strong> section in the blockquote
        val titlePattern = """<strong>HMS[^:]+:\s*(.*?)</strong>""".toRegex(RegexOption.IGNORE_CASE)
        // The lazy group stops at the first closing strong tag, and the pattern needs a colon
        // after "HMS". For example, <strong>HMS code: Heater fault</strong> gives "Heater fault",
        // and the title becomes "Bambu HMS: Heater fault".
        val titleFromWiki = titlePattern.find(blockArea)?.groupValues?.get(1)?.trim()

        val title = titleFromWiki?.let { "Bambu HMS: $it" } ?: fallbackTitle

        // Successful results and partial fallbacks are stored under the same per-model key.
        val result = url to title
        hmsUrlCache[cacheKey] = result
        return result
    }

    /**
     * Keywords used to pick the hmscode link matching the printer model.
     */
    private fun getHmsModelKeywords(model: BambuPrinterModel): List<String> = when (model) {
        // Each list runs from the most specific keyword to the broadest, and earlier keywords win
        // in bestLink.
        BambuPrinterModel.H2D -> listOf("H2D", "H2 series")
        // H2C tries its own name first, then the H2 series, and finally H2D pages as a last
        // resort.
        BambuPrinterModel.H2C -> listOf("H2C", "H2 series", "H2D")
        BambuPrinterModel.H2S -> listOf("H2S", "H2 series")
        BambuPrinterModel.X1C -> listOf("X1C", "X1 series")
        BambuPrinterModel.X1E -> listOf("X1E", "X1 series")
        BambuPrinterModel.P1S -> listOf("P1S", "P1 series")
        BambuPrinterModel.P1P -> listOf("P1P", "P1 series")
        // P2S falls back to P1 series pages when no P2 link is present.
        BambuPrinterModel.P2S -> listOf("P2S", "P2 series", "P1 series")
        BambuPrinterModel.A1 -> listOf("A1", "A1 series")
        // "A1 mini" comes first so that a mini-specific link beats a plain A1 link. Plain "A1"
        // would also match the mini title.
        BambuPrinterModel.A1Mini -> listOf("A1 mini", "A1", "A1 series")
        // With no known model, the families are tried in this order and the first family with a
        // hit wins.
        BambuPrinterModel.Unknown -> listOf("X1", "P1", "P2", "H2", "A1")
    }

    /**
     * Generic printer errors already carry their own id, text, link and hide flag, so no lookup is
     * made. Learn-more text appears only when a URL is present.
     */
    private val cc2Errors = printerProvider
        .passiveCachedMessageFlow(
            tag = "announcements/cc2_errors",
            clazz = Message.PrinterErrors::class,
            instanceId = instanceId,
        )
        .onStart {
            // Same purpose as for HMS: this side starts with an empty list so combine can emit at
            // once.
            emit(null)
        }.map { message ->
            message?.errors.orEmpty().map { e ->
                Announcement(
                    id = e.id,
                    text = e.description,
                    learnMoreText = e.learnMoreUrl?.let { getString("learn_more") },
                    learnMoreLink = e.learnMoreUrl,
                    canHide = e.canHide,
                    redColor = true,
                )
            }
        }

    /**
     * HMS announcements always come before the generic ones, and the list is emitted again
     * whenever either side emits. This must be declared after both source properties, because
     * property initializers run in declaration order.
     */
    val flow: Flow<List<Announcement>> = combine(
        bambuHms,
        cc2Errors
    ) { bambu, cc2 ->
        bambu + cc2
    }

    /**
     * The map lambda in bambuHms reads this table even though the table is declared later. That
     * works because the lambda runs only during collection, after construction has finished. The
     * table holds both 8-character and 16-character keys, and some texts repeat under several
     * keys.
     */
    val bambuErrors = mapOf(
        "0300110000020001" to "The resonance frequency of the Y axis is low. The timing belt may be loose.",
        "0300120000020001" to "The front cover of the toolhead fell off.",
        "0500010000020001" to "The media pipeline is malfunctioning.",
        "0500010000020002" to "USB camera is not connected. Please check video camera cable connection.",
        "0500010000020003" to "USB camera is malfunctioning.",
        "0500010000030004" to "Not enough space in MicroSD Card, please clear some space.",
        "0500010000030005" to "MicroSD Card error: please reinsert, format or replace it.",
        "0500010000030006" to "Unformatted MicroSD Card: please format it.",
        "0500020000020001" to "Failed to connect internet. Please check the network connection.",
        "0500020000020002" to "Device login failed; please check your account information.",
        "0500020000020003" to "Failed to connect internet; please check the network connection.",
        "0500020000020004" to "Unauthorized user: please check your account information.",
        "0500020000020005" to "Failed to connect internet; please check the network connection.",
        "0500020000020006" to "Liveview service is malfunctioning; please check your network connection.",
        "0500020000020007" to "Liveview service login failed; please check your network connection.",
        "0500030000010001" to "The MC module is malfunctioning; please restart the device or check device cable connection.",
        "0500030000010002" to "The toolhead is malfunctioning. Please restart the device.",
        "0500030000010003" to "The AMS module is malfunctioning. Please restart the device.",
        "0500030000010004" to "Internal communication is malfunctioning. Please restart the device.",
        "0500030000010005" to "Internal service is malfunctioning. Please restart the device.",
        "0500030000010006" to "A system panic occurred. Please restart the device.",
        "0500030000010008" to "A system hang occurred. Please restart the device.",
        "0500030000010009" to "A system hang occurred. It has been recovered by automatic restart.",
        "050003000001000A" to "System state is abnormal; please restore factory settings.",
        "050003000001000B" to "The screen is malfunctioning; please restart the device.",
        "050003000002000C" to "Wireless hardware error: please turn off/on WiFi or restart the device.",
        "050003000002000D" to "The SD Card controller is malfunctioning.",
        "0700200000020002" to "AMS1 Slot1 is empty; please load a new filament.",
        "0700200000020003" to "AMS1 Slot1’s filament may be broken in AMS.",
        "0700210000020001" to "AMS1 Slot2 filament has run out. Please insert a new filament.",
        "0700210000020002" to "AMS1 Slot2 is empty; please load a new filament.",
        "0700210000020003" to "AMS1 Slot2’s filament may be broken in AMS.",
        "0700220000020001" to "AMS1 Slot3 filament has run out. Please insert a new filament.",
        "0700220000020002" to "AMS1 Slot3 is empty; please load a new filament.",
        "0700220000020003" to "AMS1 Slot3’s filament may be broken in AMS.",
        "0700230000020001" to "AMS1 Slot4 filament has run out. Please insert a new filament.",
        "0700230000020002" to "AMS1 Slot4 is empty; please load a new filament.",
        "0700230000020003" to "AMS1 Slot4’s filament may be broken in AMS.",
        "0700300000010001" to "The RFID board between AMS1 Slot1 & Slot2 has an error.",
        "0700300000010004" to "Encryption chip failure.",
        "0700300000020002" to "The RFID-tag on AMS1 Slot1 is damaged.",
        "0700300000030003" to "RFID cannot be read because of a hardware or structural error.",
        "0701210000020002" to "AMS2 Slot2 is empty; please load a new filament.",
        "0701210000020003" to "AMS2 Slot2’s filament may be broken in AMS.",
        "0701220000020001" to "AMS2 Slot3 filament has run out. Please insert a new filament.",
        "0701220000020002" to "AMS2 Slot3 is empty; please load a new filament.",
        "0701220000020003" to "AMS2 Slot3’s filament may be broken in AMS.",
        "0701230000020001" to "AMS2 Slot4 filament has run out. Please insert a new filament.",
        "0701230000020002" to "AMS2 Slot4 is empty; please load a new filament.",
        "0701230000020003" to "AMS2 Slot4’s filament may be broken in AMS.",
        "0701300000010001" to "The RFID board between AMS2 Slot1 & Slot2 has an error.",
        "0701300000010004" to "Encryption chip failure.",
        "0701300000020002" to "The RFID-tag on AMS2 Slot1 is damaged.",
        "0701300000030003" to "RFID cannot be read because of a hardware or structural error.",
        "0C00020000020004" to "Nozzle height seems too low. Please check if the nozzle is worn or tilted. Re-calibrate Lidar if the nozzle has been replaced.",
        "0C00020000020006" to "Nozzle height seems too high. Please check if there is filament residual attached to the nozzle.",
        "0C00030000010009" to "The first layer inspection module rebooted abnormally. The inspection result may be inaccurate.",
        "0C0003000001000A" to "Your printer is in factory mode. Please contact Technical Support.",
        "0C00030000020001" to "Filament exposure metering failed because laser reflection is too weak on this material. First layer inspection may be inaccurate.",
        "0C00030000020002" to "First layer inspection terminated due to abnormal Lidar data.",
        "0C00030000020004" to "First layer inspection is not supported for the current print job.",
        "0C00030000020005" to "First layer inspection timed out abnormally, and the current results may be inaccurate.",
        "0C00030000030006" to "Purged filament may have piled up in the excess chute. Please check and clean the excess chute.",
        "0C00030000030007" to "Possible first layer defects have been detected. After troubleshooting, click the retry button.",
        "07028004" to "Failed to pull back the filament from the toolhead to AMS. Please check whether the filament or the spool is stuck. After troubleshooting, click the retry button.",
        "07028005" to "Failed to feed the filament outside the AMS. Please clip the end of the filament flat and check to see if the spool is stuck. After troubleshooting, click the retry button.",
        "07028006" to "Failed to feed the filament into the toolhead. Please check whether the filament or the spool is stuck. After troubleshooting, click the retry button.",
        "07028007" to "Failed to extrude the filament. Please check if the extruder clogged. After troubleshooting, click the retry button.",
        "07028010" to "AMS assist motor is overloaded. Please check if the spool or filament is stuck. After troubleshooting, click the retry button.",
        "07028011" to "AMS filament ran out. Please put a new filament into AMS and click the retry button.",
        "07038001" to "Failed to cut the filament. Please check the cutter. After troubleshooting, click the retry button.",
        "07038011" to "AMS filament ran out. Please put a new filament into AMS and click the retry button.",
        "0C008001" to "First layer defects were detected. If the defects are acceptable, click resume icon to resume the print job.",
        "0C008002" to "Spaghetti failure was detected.",
        "0C00C003" to "Possible defects were detected in the first layer.",
        "0C00C004" to "Possible spaghetti failure was detected.",
        "03008007" to "There was an unfinished print job when the printer powered off. Tap Resume to resume the print job.",
        "03008008" to "Nozzle temperature malfunction.",
        "03008009" to "Heatbed temperature malfunction.",
        "05004009" to "Print jobs are not allowed to be sent while updating logs.",
        "0500400A" to "The file name is not supported. Please rename and restart the printing job.",
        "0300800A" to "Purged filaments have piled up in excess chute, which may cause a tool head collision. Please clean the filament.",
        "0C008005" to "Purged filament has piled up in the excess chute, which may cause a tool head collision.",
        "0C00C006" to "Purged filament may have piled up in the excess chute.",
        "0300400E" to "The motor self-check failed.",
        "0300800B" to "The cutter is stuck. Please pull out the cutter handle and click the resume button.",
        "0500400B" to "There was a problem downloading a file. Please check your network connection and resend the printing job.",
        "1000C001" to "The bed temperature exceeds filament’s vitrification temperature, which may cause a nozzle clog.",
        "1000C002" to "The nozzle hardness required by the filament is higher than the default nozzle hardness of the printer.",
        "12038006" to "Failed to feed the filament into the toolhead. Please check whether the filament is stuck. After troubleshooting, click the retry button.",
        "12FF8006" to "Please feed from the spool holder until the tool head filament sensor is triggered, and then click the retry button.",
        "12FFC006" to "Please feed from the spool holder until the tool head filament sensor is triggered.",
        "12008007" to "Failed to extrude the filament. Please check if the extruder clogged. After troubleshooting, click the retry button.",
        "12018007" to "Failed to extrude the filament. Please check if the extruder clogged. After troubleshooting, click the retry button.",
        "12028007" to "Failed to extrude the filament. Please check if the extruder clogged. After troubleshooting, click the retry button.",
        "12038007" to "Failed to extrude the filament. Please check if the extruder clogged. After troubleshooting, click the retry button.",
        "12FF8007" to "Please observe the nozzle. If the filament has been extruded, click Done; if not, push the filament forward slightly and retry.",
        "0500401B" to "Cloud response is invalid. If you have tried multiple times and are still failing, please contact customer service.",
        "0500401C" to "Cloud access is rejected. If you have tried multiple times and are still failing, please contact customer service.",
        "0500401D" to "Cloud access failed, which may be caused by network instability due to interference.",
        "0500401E" to "Cloud response is invalid. If you have tried multiple times and are still failing, please contact customer service.",
        "0500401F" to "Authorization timed out. Please make sure that your phone or PC has access to the internet.",
        "05004020" to "Cloud access rejected. If you have tried multiple times and are still failing, please contact customer service.",
        "05004021" to "Cloud access failed, which may be caused by network instability due to interference.",
        "03000D0000010003" to "The build plate is not placed properly. Please adjust it.",
        "03000D0000010004" to "The build plate is not placed properly. Please adjust it.",
        "03000D0000010005" to "The build plate is not placed properly. Please adjust it.",
        "03000D0000010006" to "The build plate is not placed properly. Please adjust it.",
        "03000D0000010007" to "The build plate is not placed properly. Please adjust it."

    )

}
