/*
 * Supplies the starting array for combining the given flows: one null slot per flow.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.Flow

internal class QuickPrintStateArrayFactory(
    private val flows: Array<Flow<*>>
) : () -> Array<FlowState<FileObject?>?> {

    override fun invoke(): Array<FlowState<FileObject?>?> = arrayOfNulls(flows.size)

}
