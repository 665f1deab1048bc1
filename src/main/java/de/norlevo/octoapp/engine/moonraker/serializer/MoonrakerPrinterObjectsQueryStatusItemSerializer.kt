/*
 * Decodes the JSON object of Moonraker printer status items into a StatusItems value by turning
 * each entry into a typed DTO. The first space-separated word of each key picks the DTO type.
 * Extruder names and one timelapse gcode macro are matched afterwards. Keys with no match, or
 * whose decoding throws, map to null, so one bad or unknown item does not fail the whole object.
 * Unknown keys are tracked in a companion list shared by every instance, so each one is warned
 * about only once. Only decoding works, and the decoder must be a JsonDecoder.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedMesh
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedScrews
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDisplayStatus
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExcludeObject
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFan
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMove
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerHeaterBed
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerHeaterGeneric
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerHeaters
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerIdleTimeout
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLed
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerManualProbe
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMcu
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMotionReport
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOutputPin
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerScrewsTiltAdjust
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerStepperEnable
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureFan
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureSensor
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTimelapseTakeFrame
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTmc2240
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerToolhead
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerVirtualSdCard
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks
import io.github.aakira.napier.Napier
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class MoonrakerPrinterObjectsQueryStatusItemSerializer : KSerializer<MoonrakerPrinterObjectsQuery.StatusItems> {

  private val tag = "MoonrakerStatusItemsSerializer"

  companion object {
    /**
     * Holds every unknown key already warned about, across all instances of the serializer, so
     * repeated status updates do not repeat the warning.
     */
    private val loggedMissingStatusItems = mutableListOf<String>()
  }

  override fun deserialize(decoder: Decoder): MoonrakerPrinterObjectsQuery.StatusItems {
    // A decoder from a non-JSON format fails this cast with ClassCastException before any item is
    // read. That failure happens outside the per-item try/catch below.
    decoder as JsonDecoder
    // mapValues keeps every key of the incoming object, so the result also holds keys that decoded
    // to null. The jsonObject call throws if the element is not a JSON object, again outside the
    // per-item try/catch.
    return MoonrakerPrinterObjectsQuery.StatusItems(
      decoder.decodeJsonElement().jsonObject.mapValues { (key, element) ->
        try {
          // Only the first word decides the branch. For example, "heater_generic chamber" gives
          // "heater_generic", and "gcode_macro TIMELAPSE_TAKE_FRAME" gives "gcode_macro", which no
          // branch here matches.
          when (val type = key.split(" ").first()) {
            "webhooks" -> decoder.json.decodeFromJsonElement<MoonrakerWebhooks>(element)
            "motion_report" -> decoder.json.decodeFromJsonElement<MoonrakerMotionReport>(element)
            "gcode_move" -> decoder.json.decodeFromJsonElement<MoonrakerGcodeMove>(element)
            "print_stats" -> decoder.json.decodeFromJsonElement<MoonrakerPrintStats>(element)
            "virtual_sdcard" -> decoder.json.decodeFromJsonElement<MoonrakerVirtualSdCard>(element)
            "bed_screws" -> decoder.json.decodeFromJsonElement<MoonrakerBedScrews>(element)
            "toolhead" -> decoder.json.decodeFromJsonElement<MoonrakerToolhead>(element)
            "heater_bed" -> decoder.json.decodeFromJsonElement<MoonrakerHeaterBed>(element)
            "fan" -> decoder.json.decodeFromJsonElement<MoonrakerFan>(element)
            "heater_fan" -> decoder.json.decodeFromJsonElement<MoonrakerFan>(element)
            "controller_fan" -> decoder.json.decodeFromJsonElement<MoonrakerFan>(element)
            "display_status" -> decoder.json.decodeFromJsonElement<MoonrakerDisplayStatus>(element)
            "idle_timeout" -> decoder.json.decodeFromJsonElement<MoonrakerIdleTimeout>(element)
            "temperature_sensor" -> decoder.json.decodeFromJsonElement<MoonrakerTemperatureSensor>(element)
            "system_stats" -> decoder.json.decodeFromJsonElement<MoonrakerSystemStats>(element)
            "configfile" -> decoder.json.decodeFromJsonElement<MoonrakerConfigFile>(element)
            "screws_tilt_adjust" -> decoder.json.decodeFromJsonElement<MoonrakerScrewsTiltAdjust>(element)
            "temperature_fan" -> decoder.json.decodeFromJsonElement<MoonrakerTemperatureFan>(element)
            "heater_generic" -> decoder.json.decodeFromJsonElement<MoonrakerHeaterGeneric>(element)
            "output_pin" -> decoder.json.decodeFromJsonElement<MoonrakerOutputPin>(element)
            "heaters" -> decoder.json.decodeFromJsonElement<MoonrakerHeaters>(element)
            "bed_mesh" -> decoder.json.decodeFromJsonElement<MoonrakerBedMesh>(element)
            "manual_probe" -> decoder.json.decodeFromJsonElement<MoonrakerManualProbe>(element)
            "exclude_object" -> decoder.json.decodeFromJsonElement<MoonrakerExcludeObject>(element)
            "mcu" -> decoder.json.decodeFromJsonElement<MoonrakerMcu>(element)
            "fan_generic" -> decoder.json.decodeFromJsonElement<MoonrakerFan>(element)
            "tmc2240" -> decoder.json.decodeFromJsonElement<MoonrakerTmc2240>(element)
            "stepper_enable" -> decoder.json.decodeFromJsonElement<MoonrakerStepperEnable>(element)
            "neopixel", "dotstar", "pca9533", "pca9632", "led" -> decoder.json.decodeFromJsonElement<MoonrakerLed>(element)
            else -> {
              when {
                // Here "extruder" and "extruder1" decode as MoonrakerExtruder. A type such as
                // "extruder_stepper" contains "_", so it falls through to the unknown branch.
                type.startsWith("extruder") && !type.contains("_") -> decoder.json.decodeFromJsonElement<MoonrakerExtruder>(element)
                // This compares the whole key, because the first word "gcode_macro" is shared by
                // every macro. Any other macro key ends up as null.
                key == "gcode_macro TIMELAPSE_TAKE_FRAME" -> decoder.json.decodeFromJsonElement<MoonrakerTimelapseTakeFrame>(element)
                else -> null.also {
                  // The contains check is a linear scan that grows with each distinct unknown key
                  // seen.
                  if (!loggedMissingStatusItems.contains(key)) {
                    Napier.w("Unknown status item $key", tag = tag)
                    loggedMissingStatusItems += key
                  }
                }
              }
            }
          }
        } catch (e: Exception) {
          // Catches any exception thrown while decoding a single item and logs it with the raw
          // element. Only that entry becomes null; the remaining items are still decoded.
          Napier.e("Failed to decode status item $key, falling back to null. Input: $element", e, tag = tag)
          null
        }
      }
    )
  }

  /**
   * The Nothing return type marks that encoding a StatusItems value always throws.
   */
  override fun serialize(encoder: Encoder, value: MoonrakerPrinterObjectsQuery.StatusItems): Nothing {
    throw UnsupportedOperationException("Can't serialize")
  }

  /**
   * Decoding does not consult this descriptor's kind, because deserialize reads a whole JSON
   * element and dispatches by key instead.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerStatus.Items", PrimitiveKind.STRING)
}
