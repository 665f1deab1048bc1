/*
 * Decodes and encodes a Sample class through engineJson, with each field using one of the engine's
 * lenient serializers. The first test expects strings, numbers and fractions to be coerced, and
 * unusable values to become null without failing the whole decode. The second test checks both
 * Instant serializers on whole seconds, ISO strings and fractional seconds, and what each writes
 * back.
 */
package de.norlevo.octoapp.engine.framework.json

import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import org.junit.Test

class EngineSerializersTest {

    @Serializable
    private data class Sample(
        @Serializable(SafeBooleanSerializer::class) val flag: Boolean? = null,
        @Serializable(SafeFloatSerializer::class) val temp: Float? = null,
        @Serializable(SafeIntSerializer::class) val fps: Int? = null,
        @Serializable(InstantSerializer::class) val date: Instant? = null,
        @Serializable(PythonInstantSerializer::class) val time: Instant? = null,
    )

    private fun decode(json: String) = engineJson.decodeFromString(Sample.serializer(), json)

    @Test
    fun `safe serializers read the forms printers send and give null for odd values`() {
        /**
         * The unknown "extra" key is accepted, fps 15.7 is cut to 15, and the string "True" reads
         * as true.
         */
        assertEquals(Sample(flag = true, temp = 210.5f, fps = 15), decode("""{"flag":"True","temp":"210.5","fps":15.7,"extra":1}"""))
        assertEquals(Sample(flag = false, temp = 0f, fps = 3), decode("""{"flag":0,"temp":0,"fps":"3"}"""))
        /**
         * Every odd value yields null, so the result equals Sample() with all defaults.
         */
        assertEquals(Sample(), decode("""{"flag":"maybe","temp":"NaN","fps":{"a":1}}"""))
        assertEquals(Sample(), decode("""{"flag":null,"temp":[1],"fps":"x"}"""))
    }

    @Test
    fun `instants are read from epoch seconds or ISO strings`() {
        // 1_700_000_000_250 ms is 1700000000.25 s, which both the ISO string and the Python-style
        // float express.
        val expected = Instant.fromEpochMilliseconds(1_700_000_000_250)
        assertEquals(expected, decode("""{"date":"2023-11-14T22:13:20.250Z"}""").date)
        assertEquals(Instant.fromEpochSeconds(1_700_000_000), decode("""{"date":1700000000}""").date)
        assertEquals(expected, decode("""{"time":1700000000.25}""").time)
        // On encode, InstantSerializer writes whole epoch seconds, dropping the 250 ms, while
        // PythonInstantSerializer writes a double.
        assertEquals(
            """{"date":1700000000,"time":1.70000000025E9}""",
            engineJson.encodeToString(Sample.serializer(), Sample(date = expected, time = expected)),
        )
    }
}
