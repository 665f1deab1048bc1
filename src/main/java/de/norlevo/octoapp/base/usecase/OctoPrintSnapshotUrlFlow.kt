/*
 * Turns a flow of bitmaps into a flow of snapshots whose source records the given URL, by wrapping
 * each downstream collector in a mapping collector.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OctoPrintSnapshotUrlFlow(
    private val upstream: Flow<Bitmap>,
    private val url: UrlWithHeaders,
) : Flow<GetWebcamSnapshotUseCase.Snapshot> {
    override suspend fun collect(collector: FlowCollector<GetWebcamSnapshotUseCase.Snapshot>) {
        // Each collect call builds a new collector around that caller's collector before
        // collecting the upstream.
        upstream.collect(
            OctoPrintSnapshotUrlFlowCollector(
                downstream = collector,
                url = url,
            )
        )
    }
}
