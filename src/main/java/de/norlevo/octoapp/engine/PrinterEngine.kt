/*
 * Extension helpers for PrinterEngine. The use function runs a suspending block with the engine
 * and destroys the engine afterwards. The as* functions narrow the engine to one concrete engine
 * class. On a mismatch they throw NetworkException, carrying the engine's base URL, a technical
 * message and a user message naming the required platform.
 */
package de.norlevo.octoapp.engine

import de.norlevo.octoapp.engine.bambu.BambuEngine
import de.norlevo.octoapp.engine.centauri.CentauriEngine
import de.norlevo.octoapp.engine.centauri2.Centauri2Engine
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngine
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngine
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * Destroy runs in finally, so it runs whether the block returns or throws. The block's result is
 * returned, and the engine should not be used after this call.
 */
suspend fun <T : Any> PrinterEngine.use(block: suspend (PrinterEngine) -> T) = try {
    block(this)
} finally {
    destroy()
}

/**
 * The as? cast yields null for any other engine type, so the elvis branch throws. For example, a
 * MoonrakerEngine here gives "MoonrakerEngine is not a OctoPrintEngine".
 */
fun PrinterEngine.asOctoPrint() = this as? OctoPrintEngine ?: throw NetworkException(
    url = baseUrl.value.url,
    originalMessage = "${this::class.simpleName} is not a ${OctoPrintEngine::class.simpleName}",
    userMessage = getString("error___only_supported_on", "OctoPrint"),
)

fun PrinterEngine.asMoonraker() = this as? MoonrakerEngine ?: throw NetworkException(
    url = baseUrl.value.url,
    originalMessage = "${this::class.simpleName} is not a ${MoonrakerEngine::class.simpleName}",
    userMessage = getString("error___only_supported_on", "Moonraker"),
)

fun PrinterEngine.asBambu() = this as? BambuEngine ?: throw NetworkException(
    url = baseUrl.value.url,
    originalMessage = "${this::class.simpleName} is not a ${BambuEngine::class.simpleName}",
    userMessage = getString("error___only_supported_on", "Bambu Lab"),
)

fun PrinterEngine.asCentauri() = this as? CentauriEngine ?: throw NetworkException(
    url = baseUrl.value.url,
    originalMessage = "${this::class.simpleName} is not a ${CentauriEngine::class.simpleName}",
    userMessage = getString("error___only_supported_on", "Elegoo Centauri"),
)

/**
 * Centauri2Engine is checked as its own class, so a CentauriEngine does not pass this cast.
 */
fun PrinterEngine.asCentauri2() = this as? Centauri2Engine ?: throw NetworkException(
    url = baseUrl.value.url,
    originalMessage = "${this::class.simpleName} is not a ${Centauri2Engine::class.simpleName}",
    userMessage = getString("error___only_supported_on", "Elegoo Centauri 2"),
)
