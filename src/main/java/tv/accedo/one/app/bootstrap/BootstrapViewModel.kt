package tv.accedo.one.app.bootstrap

import al.ConsentManagementFactory
import android.Manifest
import android.app.Application
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.amazon.device.drm.LicensingListener
import com.amazon.device.drm.LicensingService
import com.amazon.device.drm.model.LicenseResponse
import com.maoritelevision.newsapp.R
import datastore.UserDataStore
import el.PreferencesDataStore
import il.AmazonSetup
import il.ConfigUtils
import il.RootDetector
import il.UpdateChecker
import kl.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import lj.LicensingConfig
import ml.PluginFactory
import nl.PermissionListener
import ol.AuthRepository
import ol.ConfigRepository
import ol.UserRepository
import tv.accedo.one.app.FireTvCapabilityRequestReceiver
import tv.accedo.one.app.beacon.BeaconWorker
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.config.AppState
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.CompactResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import utils.ViewUtils

/**
 * Drives the app bootstrap flow and exposes its [State] and progress to the host activity.
 *
 * Network recovery is handled through the [onNetworkAvailable] and [onNetworkLost]
 * callbacks from the host activity.
 */
class BootstrapViewModel(
    application: Application,
    private val configRepository: ConfigRepository,
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
    private val analytics: OneAnalytics,
    private val userDataStore: UserDataStore,
    private val preferencesDataStore: PreferencesDataStore,
    private val pluginFactory: PluginFactory,
    private val consentManagementFactory: ConsentManagementFactory,
    private val deeplinkReceiver: String
) : AndroidViewModel(application) {

    /**
     * Defines the bootstrap states that the UI can react to.
     */
    enum class State {
        /** Bootstrap work is in progress. */
        LOADING,

        /** Fatal config fetch error occurred. */
        CONFIG_FETCH_ERROR,

        /** The request or device is geo-blocked. */
        GEO_BLOCKED,

        /** A rooted device blocked app startup. */
        DEVICE_ROOTED_ERROR,

        /** A required app update blocked startup. */
        UPDATE_REQUIRED_ERROR,

        /** The app is in maintenance mode. */
        MAINTENANCE_MODE_ERROR,

        /** Amazon appstore license is missing or expired. */
        APPSTORE_LICENSE_EXPIRED_ERROR,

        /** Amazon appstore license verification failed. */
        APPSTORE_LICENSE_VALIDATION_ERROR,

        /** Terms must be accepted before continuing. */
        TERMS_NOT_ACCEPTED,

        /** Consent flow must be shown before continuing. */
        CONSENT_REQUIRED,

        /** Notification permission should be requested. */
        NOTIFICATION_PERMISSION_RECOMMENDED,

        /** Config and startup orchestration completed from a cold boot. */
        COLD_BOOT_COMPLETED,

        /** Config was already valid and bootstrap was completed before, so the fetches were skipped. */
        WARM_BOOT_COMPLETED,
    }

    private val permissionListeners = ArrayList<PermissionListener>()

    /**
     * Lazily created consent plugin instance used during bootstrap.
     *
     * Consent management plugin, or `null` when the consent management factory provides none.
     */
    val consentPlugin: ConsentManagementPlugin? by lazy { consentManagementFactory.create() }
    private var featuresInitialized: Boolean = false
    private var fireTvCapabilityRequestReceiver: FireTvCapabilityRequestReceiver? = null
    private val progress = MutableLiveData(0)
    private val stateData = MutableLiveData<State>()
    private val s3ConfigData = MutableLiveData<S3Config>()
    private val responses = mutableListOf<Result<*>>()
    private var coldBootCompleted = false
    private var networkJob: Job? = null

    /** Observable bootstrap progress from `0` to `100`. */
    val progressLive: LiveData<Int> get() = progress

    /** Current bootstrap state that the activity should react to. */
    val stateLive: LiveData<State> get() = stateData

    /** Latest S3 config once bootstrap has loaded it. */
    val s3ConfigLive: LiveData<S3Config> get() = s3ConfigData

    init {
        viewModelScope.launch {
            configRepository.loadJob()?.join()
            s3ConfigData.value = configRepository.config
        }
    }

    /**
     * Gets the first failing bootstrap response, if any.
     *
     * @return First failing result or `null` when all tracked responses succeeded.
     */
    fun getFirstFailedResponse(): Result.Error<*>? {
        // Returns the first error in insertion order, which puts fetchInitial ahead of the config
        // and menu results.
        return responses.filterIsInstance<Result.Error<*>>().firstOrNull()
    }

    /**
     * Checks whether the app should request notification permission.
     */
    fun checkNotificationPermission() {
        val context = getApplication<Application>()
        // Below Android 13 or on Fire TV no runtime prompt applies, so startup continues as if the
        // permission were granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ViewUtils.isFireTv(context)) {
            notifyPermissionResult(true)
            return
        }

        val shouldRequest = configRepository.config
            .features
            .pushNotification.any { it.enabled }

        // The prompt is recommended only when a push feature is enabled and the permission is not
        // yet granted; otherwise listeners are told it is granted and cold boot completes.
        if (!shouldRequest || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notifyPermissionResult(true)
            return
        }

        stateData.value = State.NOTIFICATION_PERMISSION_RECOMMENDED
        progress.value = 100
    }

    /**
     * Verifies the Amazon appstore license when the app was installed from Amazon.
     *
     * @return License request status, or `null` when the licensing response carried none.
     */
    suspend fun verifyAppstoreLicense(): LicenseResponse.RequestStatus? = suspendCancellableCoroutine { continuation ->
        val context = getApplication<Application>()
        // A bypass flag or a non-appstore install resolves as LICENSED, so those builds never
        // reach the licensing service.
        if (
            LicensingConfig.APP_LICENSING_BYPASS ||
            !ViewUtils.isAppstoreInstall(context)
        ) {
            continuation.resume(LicenseResponse.RequestStatus.LICENSED)
            return@suspendCancellableCoroutine
        }

        val authenticationKeyExists = context.resources.assets.list("")?.contains("AppstoreAuthenticationKey.pem") ?: false
        val sdkMode = LicensingService.getAppstoreSDKMode()

        Logger.debug("Appstore SDK mode: $sdkMode. Is authentication key provided: $authenticationKeyExists.")

        // With no authentication key in the assets the license cannot be verified, so it is
        // treated as licensed.
        if (!authenticationKeyExists) {
            continuation.resume(LicenseResponse.RequestStatus.LICENSED)
            return@suspendCancellableCoroutine
        }

        Logger.debug("Verifying appstore license...")

        LicensingService.verifyLicense(
            context,
            object : LicensingListener {
                override fun onLicenseCommandResponse(response: LicenseResponse) {
                    Logger.debug("Appstore license response: $response")
                    // The listener resumes the continuation; a second callback would resume it
                    // twice.
                    continuation.resume(response.requestStatus)
                }
            },
        )
    }

    /**
     * Initializes feature-specific integrations once the config is available.
     *
     * @param s3Config Resolved S3 config used to drive integration registrations.
     */
    suspend fun initFeatures(s3Config: S3Config) = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        preferencesDataStore.saveS3Config(s3Config)

        // Permission listeners, voice commands and analytics plugins are registered once per view
        // model; the S3 config is still saved on every call.
        if (!featuresInitialized) {
            if (!ViewUtils.isFireTv(context)) {
                s3Config.features.pushNotification.filter { it.enabled }.let { pushNotificationFeatures ->
                    pushNotificationFeatures.forEach { feature ->
                        pluginFactory.createPermissionListener(feature)?.let { pl ->
                            permissionListeners.add(pl)
                        }
                    }
                }
            }

            if (ViewUtils.isFireTv(context)) {
                s3Config.features.voiceCommand.filter { it.enabled }.also { voiceCommandFeatures ->
                    voiceCommandFeatures.forEach { vcFeatures ->
                        pluginFactory.registerVoiceCommand(vcFeatures)
                    }
                }
            }

            // Analytics plugin setup is switched to the main thread from the IO context.
            withContext(Dispatchers.Main) {
                analytics.setupPlugins()
                consentPlugin?.getConsentState()?.observeForever(analytics::applyConsent)
            }
            featuresInitialized = true
        }

        // Amazon setup runs on each call, not guarded by featuresInitialized, and needs a
        // non-empty partner id string.
        if (ViewUtils.isAmazonDevice(context) && context.getString(R.string.amazon_partner_id).isNotEmpty()) {
            AmazonSetup.init(context, userDataStore.getAuthState() == AuthState.LOGGED_IN, ConfigUtils.remoteFlags(configRepository.config), deeplinkReceiver)

            // The receiver is registered on API 26 and above, once, until the view model is cleared.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && fireTvCapabilityRequestReceiver == null) {
                fireTvCapabilityRequestReceiver = FireTvCapabilityRequestReceiver()
                context.registerReceiver(fireTvCapabilityRequestReceiver, IntentFilter("com.amazon.device.REQUEST_CAPABILITIES"))
            }
        }
    }

    /**
     * Checks the current config against the application through [ConfigUtils].
     *
     * @return `true` when the feature is enabled for the current config.
     */
    fun isFeatureEnabled(): Boolean {
        return ConfigUtils.isOfflineEnabled(configRepository.config, getApplication<Application>())
    }

    override fun onCleared() {
        fireTvCapabilityRequestReceiver?.let { getApplication<Application>().unregisterReceiver(it) }
    }

    /**
     * Marks the cold boot as completed and publishes [State.COLD_BOOT_COMPLETED].
     */
    fun markColdBootCompleted() {
        coldBootCompleted = true
        stateData.value = State.COLD_BOOT_COMPLETED
        progress.value = 100
    }

    /**
     * Re-evaluates the startup state.
     */
    fun onForeground() {
        resolveStartState()
    }

    /**
     * Starts or reuses bootstrap work for a newly available connected network.
     *
     * @return Job that performs the network-triggered bootstrap flow.
     */
    fun onNetworkAvailable() = viewModelScope.launch {
        configRepository.loadJob()?.join()
        // A fresh bootstrap starts when none exists, the previous one was cancelled, or features
        // were never initialized; otherwise only the beacon is enqueued.
        if (networkJob == null || networkJob?.isCancelled == true || !featuresInitialized) {
            networkJob?.cancel()
            networkJob = bootstrap()
            BeaconWorker.enqueue(getApplication<Application>())
            return@launch
        }

        BeaconWorker.enqueue(getApplication<Application>())
    }

    /**
     * Handles a lost network connection: restarts bootstrap when [isFeatureEnabled] allows it,
     * otherwise cancels the running bootstrap job.
     *
     * @return Job that updates bootstrap state after connectivity loss.
     */
    fun onNetworkLost() = viewModelScope.launch {
        configRepository.loadJob()?.join()
        // When the feature is enabled a lost connection still starts bootstrap if no live job
        // exists; when disabled the running job is cancelled.
        if (isFeatureEnabled()) {
            if (networkJob == null || networkJob?.isCancelled == true) {
                networkJob = bootstrap()
            }
        } else {
            networkJob?.cancel()
        }
    }

    /**
     * Publishes the result of the notification permission prompt and continues startup.
     *
     * @param isGranted `true` when notification permission was granted.
     */
    fun notifyPermissionResult(isGranted: Boolean) {
        for (pl in permissionListeners) {
            pl.onPostNotificationPermissionResponse(isGranted)
        }

        markColdBootCompleted()
    }

    /**
     * Re-runs the startup state checks.
     */
    fun onRetry() {
        resolveStartState()
    }

    /**
     * Refreshes the current user or token state and returns the latest compact profile response.
     *
     * @return Result containing the latest compact profile data or a network failure.
     */
    suspend fun refreshUser(): Result<CompactResponse> {
        return withContext(Dispatchers.IO) {
            // Logged-in users reload session and entitlements; others refresh the token. The
            // compact profile is fetched in both cases.
            if (userDataStore.getAuthState() == AuthState.LOGGED_IN) {
                userRepository.loadSession()
                userRepository.loadEntitlements()
            } else authRepository.refreshToken()
            userRepository.fetchCompact()
        }
    }

    /** Completes bootstrap with [terminalState] and sets progress to 100. */
    private fun finishBootstrap(terminalState: State) {
        stateData.value = terminalState
        progress.value = 100
    }

    /**
     * Starts a coroutine that loads initial config resources.
     *
     * @return Job that handles top-level bootstrap orchestration.
     */
    fun bootstrap() = viewModelScope.launch {
        val context = getApplication<Application>()

        // Warm boot needs all four conditions: valid config, features initialized, a completed
        // cold boot, and consent given or no consent plugin. A null plugin counts as consented
        // because the comparison is against false.
        if (configRepository.isConfigValid() && featuresInitialized && coldBootCompleted && (consentPlugin?.hasUserConsented() != false)) {
            // Publishing WARM_BOOT_COMPLETED only when it is not already the state keeps repeated
            // network callbacks from re-emitting it to observers.
            if (stateData.value != State.WARM_BOOT_COMPLETED) {
                stateData.value = State.WARM_BOOT_COMPLETED
                progress.value = 100
            }
            return@launch
        }

        launch {
            progress.value = 0
            // The loop runs while progress is below 100, so it stops at 100; each step waits 40
            // ms, so an untouched run takes about 4 seconds to reach the end. finishBootstrap sets
            // 100, which ends the loop.
            while (progress.value!! < 100) {
                progress.value = progress.value!! + 1
                delay(40)
            }
        }

        stateData.value = State.LOADING

        // Fetches run only on TV devices before the first cold boot; elsewhere, or on later runs,
        // the responses list keeps its earlier contents and the config check below decides.
        if (ViewUtils.isTv(context) && !coldBootCompleted) {
            configRepository.warmUp()
            // The list is cleared first so getFirstFailedResponse only sees this run's results;
            // fetchInitial completes before config and menu are fetched in parallel.
            responses.apply {
                clear()
                add(configRepository.fetchInitial())
                addAll(
                    awaitAll(
                        async { configRepository.fetchConfig() },
                        async { configRepository.fetchMenu() },
                    )
                )
            }
        }

        val firstError = getFirstFailedResponse()
        // A geo-block is checked before config validity, so a blocked region shows GEO_BLOCKED
        // rather than a generic config error.
        if (firstError != null && firstError.errorCode == NetworkErrorCodes.GEO_BLOCKED) {
            finishBootstrap(State.GEO_BLOCKED)
            return@launch
        }

        if (!configRepository.isConfigValid()) {
            finishBootstrap(State.CONFIG_FETCH_ERROR)
            return@launch
        }

        val s3Config = configRepository.config
        val updateRequiredConfig = s3Config.features.forceUpdate.find { it.enabled }
        val rootProtection = s3Config.features.protection.find { it.enabled }

        // initFeatures runs before the root, update and maintenance checks, so plugins, voice
        // commands and analytics are set up even when startup then ends in an error state.
        initFeatures(s3Config)
        s3ConfigData.value = s3Config

        if (ViewUtils.isTv(context)) {
            ResourceLoader.prefetchAppResources()
        }

        if (ViewUtils.isTv(context)) {
            refreshUser()
        }

        when {
            // The order of these branches sets precedence: root detection beats a forced update,
            // which beats maintenance; the license check runs only when none apply.
            rootProtection != null && RootDetector.isRooted(context) -> {
                finishBootstrap(State.DEVICE_ROOTED_ERROR)
            }

            updateRequiredConfig != null && UpdateChecker.requiresUpdate(updateRequiredConfig, context) -> {
                finishBootstrap(State.UPDATE_REQUIRED_ERROR)
            }

            s3Config.app.status == AppState.Status.MAINTENANCE -> {
                finishBootstrap(State.MAINTENANCE_MODE_ERROR)
            }

            else -> handleLicenseStatus(verifyAppstoreLicense())
        }
    }

    /**
     * Resolves what the initial app entry state should be after fresh config is available.
     */
    private fun resolveStartState() {
        val s3Config = configRepository.config
        val termsAndConditions = s3Config.general.legal.termsAndConditions

        val state = when {
            // Terms block startup only when shown at appStart and the accepted version differs
            // from the current one.
            termsAndConditions.displayLocations.contains("appStart") &&
                termsAndConditions.version != preferencesDataStore.acceptedTermsVersion() -> {
                State.TERMS_NOT_ACCEPTED
            }

            // Only an explicit false requires consent; a missing plugin passes.
            consentPlugin?.hasUserConsented() == false -> {
                State.CONSENT_REQUIRED
            }

            else -> {
                // The notification check publishes its own state, so this branch returns before
                // the shared assignment below.
                checkNotificationPermission()
                return
            }
        }

        stateData.value = state
        progress.value = 100
    }

    /** Maps the appstore license status to a terminal state, or continues startup when licensed. */
    private fun handleLicenseStatus(status: LicenseResponse.RequestStatus?) {
        when (status) {
            // A null status, meaning the response carried none, is treated as a validation
            // failure, not as licensed.
            null -> finishBootstrap(State.APPSTORE_LICENSE_VALIDATION_ERROR)
            LicenseResponse.RequestStatus.NOT_LICENSED,
            LicenseResponse.RequestStatus.EXPIRED -> {
                finishBootstrap(State.APPSTORE_LICENSE_EXPIRED_ERROR)
            }

            LicenseResponse.RequestStatus.ERROR_VERIFICATION,
            LicenseResponse.RequestStatus.ERROR_INVALID_LICENSING_KEYS,
            LicenseResponse.RequestStatus.UNKNOWN_ERROR,
            -> {
                finishBootstrap(State.APPSTORE_LICENSE_VALIDATION_ERROR)
            }

            else -> resolveStartState()
        }

    }
}
