/*
 * Uploads stored playback beacons to the configured analytics endpoint as a WorkManager job.
 * doWork does nothing when the endpoint is blank. Otherwise it first prunes beacons older than the
 * configured maximum age, then uploads in batches of maxEventsInBatch and deletes each batch only
 * after its upload succeeds. An upload error stops the loop; the worker asks for a retry while
 * runAttemptCount is below 5 and reports failure after that. enqueue schedules one unique job that
 * needs a connected network.
 */
package tv.accedo.one.app.beacon

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import logging.Logger
import kl.Result
import ol.BeaconRepository
import ol.ConfigRepository
import ol.PlaybackRepository
import tv.accedo.one.app.di.helpers.DaggerCoroutineWorker
import tv.accedo.one.core.model.config.FeatureConfig

class BeaconWorker(appContext: Context, workerParams: WorkerParameters) : DaggerCoroutineWorker(appContext, workerParams) {
    @Inject
    lateinit var configRepository: ConfigRepository
    @Inject
    lateinit var beaconRepository: BeaconRepository
    @Inject
    lateinit var playbackRepository: PlaybackRepository

    /**
     * Read lazily on first access, so configRepository must already be set by then; after that the
     * value stays fixed for this worker instance.
     */
    val eventBatch: FeatureConfig.Analytics.EventBatch by lazy {
        configRepository.config.featureConfig.analytics.eventBatch
    }

    // Uploads one batch, deletes it on success and continues until no beacons remain
    private suspend fun uploadBeaconsInBatches(): Boolean {
        Logger.debug("uploadBeaconsInBatches()")
        val beacons = beaconRepository.getBeacons(limit = eventBatch.maxEventsInBatch)
        if (beacons.isEmpty()) {
            Logger.debug("No more beacons, update finished")
            return true
        }
        return when (val result = playbackRepository.uploadBeacons(eventBatch.endpoint, beacons)) {
            is kl.Result.Error -> {
                Logger.warn(result.error, "Beacon upload error.")
                false
            }

            is kl.Result.Success -> {
                // Deleting only after success keeps a failed batch in storage, so it is sent again
                // on the next attempt.
                beaconRepository.deleteBeacons(beacons)
                // The recursion ends when getBeacons returns an empty list. For example, 250
                // stored beacons with a limit of 100 give uploads of 100, 100 and 50, then a final
                // empty read that returns true.
                uploadBeaconsInBatches()
            }
        }
    }

    override suspend fun doWork(): ListenableWorker.Result {
        super.doWork()

        when {
            eventBatch.endpoint.isBlank() -> {
                Logger.debug("BeaconUrl is empty, so beacons can't be uploaded")
                return ListenableWorker.Result.success()
            }
        }

        // This runs before the upload loop, so whatever deleteOlderThan removes is never sent.
        beaconRepository.deleteOlderThan(eventBatch.maxEventAgeMillis)

        return if (uploadBeaconsInBatches()) {
            ListenableWorker.Result.success()
        } else {
            // runAttemptCount starts at 0, so runs 0 to 4 ask for a retry and the run with count 5
            // fails. Retries wait according to the linear 10 second backoff set in
            // buildWorkRequest.
            if (runAttemptCount < 5) {
                ListenableWorker.Result.retry()
            } else {
                ListenableWorker.Result.failure()
            }
        }
    }

    companion object {
        fun buildWorkRequest(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<BeaconWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000L, TimeUnit.MILLISECONDS)
                .build()

        fun enqueue(context: Context) {
            Logger.debug("enqueue()")
            // KEEP means that calling this again while "updateBeacons" is still pending or running
            // adds no second job.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "updateBeacons",
                ExistingWorkPolicy.KEEP,
                buildWorkRequest()
            )
        }
    }
}
