package de.norlevo.octoapp.engine.models.timelapse

/**
 * postRoll and interval in seconds, null where the printer has none.
 */
data class TimelapseConfig(
    val type: Type,
    val availableTypes: List<Type>,
    val postRoll: Int? = null,
    val interval: Int? = null,
) {
    enum class Type {
        Off,
        On,
        Timed,
        ZChange,
    }
}
