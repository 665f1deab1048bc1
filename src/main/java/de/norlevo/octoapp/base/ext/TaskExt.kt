package de.norlevo.octoapp.base.ext

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Waits for the task on an IO thread and returns its result, or throws its exception.
 */
suspend fun <T> Task<T>.blockingAwait(): T = withContext(Dispatchers.IO) { Tasks.await(this@blockingAwait) }
