/*
 * Maps each bitmap pushed by the upstream into a snapshot with an OctoPrint snapshot source and
 * forwards it, suspending until the downstream has taken it.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlinx.coroutines.flow.FlowCollector

class OctoPrintSnapshotUrlFlowCollector(
    private val downstream: FlowCollector<GetWebcamSnapshotUseCase.Snapshot>,
    private val url: UrlWithHeaders,
) : FlowCollector<Bitmap> {
    override suspend fun emit(value: Bitmap) {
        // Only the plain URL goes into the source, and the headers held in UrlWithHeaders are left
        // out.
        downstream.emit(
            GetWebcamSnapshotUseCase.Snapshot(
                bitmap = value,
                source = GetWebcamSnapshotUseCase.SnapshotSource.OctoPrintSnapshot(
                    url = url.url
                )
            )
        )
    }
}
