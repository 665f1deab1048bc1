package de.norlevo.octoapp.sharedexternalapis.printconfidence

/**
 * How likely the running print is fine, as judged by a failure detection service. [confidence]
 * runs from 0 (failing) to 1 (fine); null while the service has no judgement yet.
 */
data class PrintConfidence(
    val confidence: Float?,
    val description: String?,
    val origin: Origin,
    val level: Level,
) {
    enum class Origin { OctoEverywhere, Obico }
    enum class Level { High, Medium, Low, Unknown }
}
