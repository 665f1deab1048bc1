/*
 * Caches printer file trees and single file entries, per instance and origin, as shared state
 * flows. It loads them from the printer's files API on demand and loads them again when the
 * printer reports changed files. Each cache entry starts as an error holding
 * FileTreeInvalidatedException, which serves as the "not loaded" marker. Subscribing, or seeing
 * that marker, calls ensureTreeLoaded or ensureFileLoaded, whose compare-and-set gate lets one
 * caller start the load. observePath first resolves the path inside the tree and only then
 * observes the file entry itself; per-instance event collectors call invalidate to put the marker
 * back.
 */
package de.norlevo.octoapp.base.data.repository

import android.os.Parcelable
import de.norlevo.octoapp.base.ext.collectSaveWithRetry
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize

class FileListRepository(
    private val printerRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) {

    private val tag = "FileListRepository"
    /**
     * One state flow per instance, origin and path, created on first access and never removed; all
     * observers of the same key share it, so one load serves them all.
     */
    private val fileCache = ConcurrentHashMap<FileCacheKey, MutableStateFlow<FlowState<FileObject>>>()
    /**
     * Same sharing for whole trees, keyed by instance and origin only.
     */
    private val treeCache = ConcurrentHashMap<TreeCacheKey, MutableStateFlow<FlowState<FileList>>>()
    /**
     * Event collection jobs keyed by instance id.
     */
    internal val collectionJobs = mutableMapOf<String, Job>()

    init {
        // Starts the instance watcher at construction, so invalidation runs for as long as
        // appScope lives, whether or not any flow is collected.
        observeAllInstancesForInvalidation()
    }

    fun observeTree(instanceId: String, fileOrigin: FileOrigin) = getTreeFlow(
        cacheKey = TreeCacheKey(
            instanceId = instanceId,
            fileOrigin = fileOrigin,
        )
    ).onStart {
        // Runs before the first cached value reaches the collector; a fresh or invalidated entry
        // gets loaded, while a Ready or Loading one is left alone.
        ensureTreeLoaded(
            cacheKey = TreeCacheKey(
                instanceId = instanceId,
                fileOrigin = fileOrigin,
            )
        )
    }.onEach {
        // A later invalidate() pushes the marker into the running flow, and loading again here
        // keeps long-lived collectors current without resubscribing. Errors from a failed API call
        // are not signals, so they are not retried here.
        if (isInvalidationSignal(it)) {
            Napier.d(tag = tag, message = "File tree on active flow invalidated")
            ensureTreeLoaded(
                cacheKey = TreeCacheKey(
                    instanceId = instanceId,
                    fileOrigin = fileOrigin,
                )
            )
        }
    }.let {
        ObserveTreeFilterFlow(it, this)
    }.onStart(ObserveTreeLoading()).flowOn(Dispatchers.sharedIO)

    fun observePath(
        instanceId: String,
        fileOrigin: FileOrigin,
        path: String,
        isFolder: Boolean
    ): Flow<FlowState<out FileObject>> {
        val key = FileCacheKey(
            fileOrigin = fileOrigin,
            path = path,
            instanceId = instanceId,
        )

        // flatMapLatest drops the inner file flow whenever the tree emits again, so a path that
        // vanishes after a refresh becomes an error instead of a stale file. Example: a Ready tree
        // without /a/b.gcode gives Error(FileNotFoundException("Unable to find /a/b.gcode")).
        return observeTree(
            instanceId = instanceId,
            fileOrigin = fileOrigin
        ).flatMapLatest<FlowState<FileList>, FlowState<out FileObject>> { treeState ->
            when (treeState) {
                is FlowState.Loading -> flowOf(FlowState.Loading<FileObject>())
                is FlowState.Error -> flowOf(FlowState.Error<FileObject>(treeState.throwable))
                is FlowState.Ready -> if (getItemOrNull(treeState.data, path) == null) {
                    flowOf(FlowState.Error<FileObject>(FileNotFoundException("Unable to find $path")))
                } else {
                    observeAsFile(fileCacheKey = key, isFolder = isFolder)
                }
            }
        }.onStart {
            Napier.i(tag = tag, message = "Started to observe path: $key")
            // Emits Loading before anything from the tree, so collectors get a value at once.
            emit(FlowState.Loading())
        }.onCompletion {
            Napier.i(tag = tag, message = "Stopped to observe path: $key")
        }.catch {
            Napier.e(tag = tag, message = "File flow failed", throwable = it)
            emit(FlowState.Error(it))
        }.flowOn(Dispatchers.sharedIO)
    }

    /**
     * Resets every cached tree and file for this instance and origin to the not-loaded marker.
     * Entries stay in the maps, so flows already held by collectors receive the marker and load
     * again. Other origins and instances are untouched.
     */
    fun invalidate(instanceId: String, fileOrigin: FileOrigin) {
        fileCache.keys.filter { it.instanceId == instanceId && it.fileOrigin == fileOrigin }.forEach {
            fileCache[it]?.value = flowStateFileNotLoadedYet()
        }
        treeCache.keys.filter { it.instanceId == instanceId && it.fileOrigin == fileOrigin }.forEach {
            treeCache[it]?.value = flowStateTreeNotLoadedYet()
        }
    }

    internal fun observeAsFile(
        fileCacheKey: FileCacheKey,
        isFolder: Boolean,
    ) = getFileFlow(fileCacheKey)
        .onStart {
            Napier.v(tag = tag, message = "Started to observe as file: $fileCacheKey")
            ensureFileLoaded(fileCacheKey, isFolder)
        }.onCompletion {
            Napier.v(tag = tag, message = "Stopped to observe as file: $fileCacheKey")
        }.onEach {
            // Same load-on-marker as in observeTree, but per file entry, so invalidate() also
            // refreshes each path being observed.
            if (isInvalidationSignal(it)) {
                Napier.d(tag = tag, message = "File tree on active flow invalidated")
                ensureFileLoaded(
                    cacheKey = fileCacheKey,
                    isFolder = isFolder,
                )
            }
        }.let {
            InvalidationFilterFlow(it, this)
        }

    /**
     * Wraps getItem for callers that only need to know whether the path exists; a missing path is
     * logged as a warning and becomes null.
     */
    internal fun getItemOrNull(fileList: FileList, path: String) = try {
        getItem(fileList, path)
    } catch (e: FileNotFoundException) {
        Napier.w(tag = tag, message = e.message ?: "Unable to find $path")
        null
    }

    /**
     * Only the marker counts; an Error from a failed API call keeps its own cause and yields
     * false.
     */
    internal fun isInvalidationSignal(state: FlowState<*>) = when (state) {
        is FlowState.Error -> state.throwable is FileTreeInvalidatedException
        else -> false
    }

    /**
     * Kotlin's getOrPut on a concurrent map keeps the first stored flow, so all callers share one
     * instance even if the lambda runs more than once.
     */
    private fun getFileFlow(cacheKey: FileCacheKey) =
        fileCache.getOrPut(cacheKey) { MutableStateFlow(flowStateFileNotLoadedYet()) }

    private fun getTreeFlow(cacheKey: TreeCacheKey) =
        treeCache.getOrPut(cacheKey) { MutableStateFlow(flowStateTreeNotLoadedYet()) }

    private suspend fun ensureTreeLoaded(cacheKey: TreeCacheKey) {
        Napier.v(tag = tag, message = "Ensuring loaded: $cacheKey")
        getTreeFlow(cacheKey).syncEnsureLoaded {
            loadFileTree(cacheKey)
        }
    }

    private suspend fun ensureFileLoaded(cacheKey: FileCacheKey, isFolder: Boolean) {
        Napier.v(tag = tag, message = "Ensuring file loaded: $cacheKey")
        getFileFlow(cacheKey).syncEnsureLoaded {
            loadFile(cacheKey, isFolder)
        }
    }

    private suspend fun <T> MutableStateFlow<FlowState<T>>.syncEnsureLoaded(doLoad: suspend () -> Unit) {
        // Atomically switch an error state to loading so only one caller triggers the load
        var loadRequired: Boolean
        // Repeats until the compare-and-set succeeds against an unchanged value. Example: two
        // subscribers both read Error; the first swaps it to Loading and loads, while the second
        // fails the swap, rereads Loading and returns without loading.
        do {
            val currentValue = value
            loadRequired = when (currentValue) {
                is FlowState.Error -> true
                is FlowState.Loading -> false
                is FlowState.Ready -> false
            }
            val newValue: FlowState<T> = when (loadRequired) {
                true -> FlowState.Loading()
                else -> currentValue
            }
            val success = compareAndSet(currentValue, newValue)
        } while (!success)

        // The load is launched in appScope, not in the caller's scope, so cancelling the
        // subscriber cancels only its join, not the launched job.
        if (loadRequired) {
            appScope.launch(Dispatchers.sharedIO, block = SyncEnsureLoadedBlock(doLoad)).join()
        }
    }

    /**
     * Returns the loaded list, or null after storing the exception as Error; because an Error
     * entry passes the syncEnsureLoaded gate, the next subscriber starts the load again.
     */
    private suspend fun loadFileTree(cacheKey: TreeCacheKey): FileList? {
        val flow = getTreeFlow(cacheKey)
        return try {
            flow.value = FlowState.Loading()
            Napier.v(tag = tag, message = "Loading tree for $cacheKey")
            val response = printerEngineProvider.printer(cacheKey.instanceId).filesApi.getAllFiles(
                cacheKey.fileOrigin,
            ).also {
                flow.value = FlowState.Ready(it)
            }
            Napier.d(tag = tag, message = "Loading tree for $cacheKey done")
            response
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Loading tree for $cacheKey failed", throwable = e)
            flow.value = FlowState.Error(e)
            null
        }
    }

    /**
     * Same pattern as loadFileTree for one path; isFolder is passed to the files API unchanged.
     */
    private suspend fun loadFile(cacheKey: FileCacheKey, isFolder: Boolean) {
        val flow = getFileFlow(cacheKey)
        try {
            flow.value = FlowState.Loading()
            Napier.v(tag = tag, message = "Loading file for $cacheKey (isFolder=$isFolder)")
            val response = printerEngineProvider.printer(cacheKey.instanceId).filesApi.getFile(
                cacheKey.fileOrigin,
                cacheKey.path,
                isFolder,
            )
            flow.value = FlowState.Ready(response)
            Napier.d(tag = tag, message = "Loading file for $cacheKey done")
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Loading file for $cacheKey failed", throwable = e)
            flow.value = FlowState.Error(e)
        }
    }

    /**
     * Keeps exactly one event job per known instance. Jobs for removed instances are cancelled,
     * and instances that already have a job get no second subscription when the list is emitted again.
     */
    private fun observeAllInstancesForInvalidation() {
        appScope.launch(Dispatchers.Default) {
            printerRepository.allInstanceInformationFlow()
                .collectSaveWithRetry { instances -> updateCollectionJobs(instances) }
        }
    }

    /**
     * Runs two collectors on separately tagged event flows of the same instance, and each one
     * invalidates only its own origin when it sees an UpdatedFiles message. joinAll keeps the
     * returned job active until both collectors end, and cancelling that job stops both.
     */
    internal fun collectEventsForInstance(instanceId: String) = appScope.launch(Dispatchers.Default) {
        Napier.i(message = "Observing $instanceId for file changes change", tag = tag)
        listOf(
            launch {
                printerEngineProvider.eventFlow(tag = "$tag-gcode", instanceId = instanceId).collect { event ->
                    if ((event as? Event.MessageReceived)?.message is Message.Event.UpdatedFiles) {
                        invalidate(instanceId = instanceId, fileOrigin = FileOrigin.Gcode)
                    }
                }
            },
            launch {
                printerEngineProvider.eventFlow(tag = "$tag-sd", instanceId = instanceId).collect { event ->
                    if ((event as? Event.MessageReceived)?.message is Message.Event.UpdatedFiles) {
                        invalidate(instanceId = instanceId, fileOrigin = FileOrigin.SdCard)
                    }
                }
            }
        ).joinAll()
    }.also {
        // Logs when the job ends, with the cancellation cause, or null on normal completion.
        it.invokeOnCompletion { e ->
            Napier.i(message = "Stop observing $instanceId for file changes change ($e)", tag = tag)
        }
    }

    /**
     * An Error and not a separate state, because syncEnsureLoaded loads only from Error and
     * isInvalidationSignal recognizes this exception.
     */
    private fun flowStateFileNotLoadedYet() = FlowState.Error<FileObject>(FileTreeInvalidatedException())
    private fun flowStateTreeNotLoadedYet() = FlowState.Error<FileList>(FileTreeInvalidatedException())

    /**
     * Walks the tree one path segment at a time. Example: "/models/part.gcode" splits into
     * ["models", "part.gcode"], so name is "part.gcode", the loop descends into folder models, and
     * its child part.gcode is returned. "/" returns the root folder itself. A missing segment, or
     * a segment that is not a folder, throws FileNotFoundException.
     */
    private fun getItem(fileList: FileList, path: String): FileReference {
        if (path == "/") return fileList.files
        val splits = path.removePrefix("/").split("/").toMutableList()
        val name = splits.removeAt(splits.lastIndex)

        var currentFolder = fileList.files
        splits.forEach { part ->
            val child = currentFolder[part]
                ?: throw FileNotFoundException("Requested $path, but node ${currentFolder.path} has no child named $part")
            currentFolder = child as? FileReference.Folder
                ?: throw FileNotFoundException("Requested $path, but node ${child.path} is node a node")
        }

        return currentFolder[name] ?: throw FileNotFoundException("Requested $path, but node ${currentFolder.path} has no child named $name")
    }

    /**
     * Compared by value, so equal instance, origin and path map to one cache entry.
     */
    data class FileCacheKey(
        val instanceId: String,
        val fileOrigin: FileOrigin,
        val path: String,
    )

    data class TreeCacheKey(
        val instanceId: String,
        val fileOrigin: FileOrigin,
    )

    /**
     * Private, so code outside this class cannot create the marker.
     */
    private class FileTreeInvalidatedException : SuppressedIllegalStateException("Files were invalidated")

    @Parcelize
    private class SimpleFileReference(
        override val path: String,
        override val origin: FileOrigin,
        override val id: String,
    ) : FileReference.File, Parcelable {

        /**
         * Builds a file reference straight from a cache key, using the path as the id as well.
         */
        constructor(fileCacheKey: FileCacheKey) : this(
            path = fileCacheKey.path,
            origin = fileCacheKey.fileOrigin,
            id = fileCacheKey.path,
        )

        override val display: String get() = name
        /**
         * A key carries no date or size, so DISTANT_PAST and null are reported.
         */
        override val date = Instant.DISTANT_PAST
        override val size: Long? = null
    }

    @Parcelize
    private class SimpleFolderReference(
        override val path: String,
        override val origin: FileOrigin,
        override val id: String,
    ) : FileReference.Folder, Parcelable {

        /**
         * Folder counterpart built from a cache key; children is always null, so it carries no
         * contents.
         */
        constructor(fileCacheKey: FileCacheKey) : this(
            path = fileCacheKey.path,
            origin = fileCacheKey.fileOrigin,
            id = fileCacheKey.path,
        )

        override val display: String get() = name
        override val children: Nothing? get() = null
    }
}
