/*
 * Turns the "gcode_macro " sections of a Moonraker config file into Macro models, each with inputs
 * pulled from its G-code text. Sections are filtered by that prefix and mapped one by one, then
 * hidden macros are dropped. extractInputsFromGcode scans the G-code line by line with paramsRegex
 * and merges repeated parameter names into one input.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A null config gives an empty list, and a section that throws is logged and skipped rather than
 * failing the whole list.
 */
fun MoonrakerConfigFile.map(): List<Macro> =
    config?.filter { it.key.startsWith("gcode_macro ") }?.mapNotNull { (key, value) ->
        try {
            val description = value["description"]?.jsonPrimitive?.contentOrNull
            val gcode = value["gcode"]?.jsonPrimitive?.contentOrNull ?: ""
            Macro(
                id = key.removePrefix("gcode_macro "),
                name = key.convertToMoonrakerComponentLabel(),
                inputs = extractInputsFromGcode(gcode),
                description = description,
            )
        } catch (e: Exception) {
            Napier.e("Failed to parse macro: $value", e, tag = "MoonrakerMacroMapper")
            null
        }
    }?.filter {
        // Hide internal macros and the ones controlled by the app itself
        !it.id.startsWith("_") &&
                !listOf("CANCEL_PRINT", "PAUSE", "RESUME", "CANCEL_PRINT").contains(it.id)
    } ?: emptyList()

/**
 * matchEntire must cover the whole line, so at most one parameter per line is captured. Unnamed
 * wrappers count in the group numbering, so for the example group 1 is PASS_THROUGH, group 3 is
 * "1,0" and group 5 is "float".
 */
private val paramsRegex = Regex(".*\\{%?.*?params\\.(?<name>[A-Z0-9_]+)(\\s*\\|\\s*default\\((?<default>[a-zA-Z0-9,._ ]+)\\))?(\\s*\\|\\s*(?<type>int|float))?.*?(%?\\}|\$).*")// {params.PASS_THROUGH | default(1,0) | float}

/**
 * Inputs that share a name merge in order of first appearance: the first non-Any type and the
 * first non-null default win, so PASS_THROUGH seen untyped and then as float becomes Float.
 */
private fun extractInputsFromGcode(gcode: String) = gcode.split("\n")
    .mapNotNull { line ->
        paramsRegex.matchEntire(line)?.let { match ->
            Macro.Input(
                name = match.groups[1]?.value ?: throw IllegalArgumentException("Missing group name"),
                label = match.groups[1]?.value?.convertToMoonrakerComponentLabel() ?: throw IllegalArgumentException("Missing group name"),
                type = when (match.groups[5]?.value) {
                    "float" -> Macro.Input.Type.Float
                    "int" -> Macro.Input.Type.Int
                    else -> Macro.Input.Type.Any
                },
                defaultValue = match.groups[3]?.value
            )
        }
    }
    .groupBy { it.name }
    .mapValues { (_, inputs) ->
        Macro.Input(
            name = inputs.first().name,
            label = inputs.mapNotNull { it.label }.firstOrNull() ?: inputs.first().name,
            type = inputs.filterNot { it.type == Macro.Input.Type.Any }.firstOrNull()?.type ?: Macro.Input.Type.Any,
            defaultValue = inputs.mapNotNull { it.defaultValue }.firstOrNull()
        )
    }
    .values
    .toList()
