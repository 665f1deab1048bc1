/*
 * Joins two device lists into one State, sorted by class order, then controllability, then id,
 * then display name.
 */
package de.norlevo.octoapp.viewmodels

internal class StateCombiner {
    /**
     * Sorting descending on a Boolean puts true first, so controllable devices lead within equal
     * class order.
     */
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(
        list: List<PowerDevicesControlsViewModelCore.State.Device>,
        list2: List<PowerDevicesControlsViewModelCore.State.Device>,
    ) = PowerDevicesControlsViewModelCore.State(
        (list + list2).sortedWith(
            compareBy<PowerDevicesControlsViewModelCore.State.Device> { it.deviceClass.order }
                .thenByDescending { it.isControllable }
                .thenBy { it.id }
                .thenBy { it.displayName }
        )
    )
}
