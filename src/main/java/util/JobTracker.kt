package util

import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

/** The jobs launched outside any lifecycle (on GlobalScope) that are still running. */
object JobTracker {
    private val jobs: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    /**
     * A copy, so callers can iterate while jobs complete and remove themselves.
     */
    val active: Set<Job> get() = jobs.toSet()

    fun track(job: Job): Job {
        jobs += job
        // A job already complete is removed at once, so the set holds running jobs only.
        job.invokeOnCompletion { jobs -= job }
        return job
    }
}

/** Tracks this job until it completes, so that it can be followed after launch. */
fun Job.track(): Job = JobTracker.track(this)
