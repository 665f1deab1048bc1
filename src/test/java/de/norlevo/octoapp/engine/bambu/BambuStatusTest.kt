/*
 * Checks BambuStatus.backfillWith by merging a partial push_status report over a full earlier one.
 * report decodes the JSON with engineJson and sets serverTime to the given epoch second as the
 * time the report was received. The assertions expect fields missing from the partial report to
 * come from the full one, fields present in it to keep their newer value, and the nested AMS data
 * to be filled in. serverTime must stay the partial report's.
 */
package de.norlevo.octoapp.engine.bambu

import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.framework.json.engineJson
import kotlin.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class BambuStatusTest {

    private fun report(json: String, receivedAt: Long) =
        engineJson.decodeFromString(BambuStatus.serializer(), json).copy(serverTime = Instant.fromEpochSeconds(receivedAt))

    @Test
    fun `a partial report is merged over the previous one and keeps its receive time`() {
        val full = report(
            """{"command":"push_status","sequence_id":"1","bed_temper":55.5,"nozzle_temper":210.0,"gcode_state":"RUNNING",
              "ams":{"tray_now":"2","ams":[{"id":"0","humidity":"4","temp":"24.5","tray":[{"id":"0","tray_type":"PLA"}]}]}}""",
            receivedAt = 100,
        )
        val partial = report("""{"command":"push_status","sequence_id":"2","nozzle_temper":215.0}""", receivedAt = 101)

        val merged = partial.backfillWith(full)
        assertEquals(55.5, merged.bedTemper)
        assertEquals(215.0, merged.nozzleTemper)
        assertEquals("RUNNING", merged.gcodeState)
        assertEquals("2", merged.ams?.trayNow)
        assertEquals("PLA", merged.ams?.ams?.single()?.tray?.single()?.trayType)
        // The AMS temperature arrives as the string "24.5" and must decode to the float 24.5f.
        assertEquals(24.5f, merged.ams?.ams?.single()?.temp)
        assertEquals(Instant.fromEpochSeconds(101), merged.serverTime)
    }
}
