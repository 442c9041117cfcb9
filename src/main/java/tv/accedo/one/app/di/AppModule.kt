/*
 * Supplies the app-wide graph entries: one backend client whose requests carry a bearer token
 * whenever the user store holds a session token, repositories and stores built on it or on the
 * application, and plugin-driven objects whose presence depends on the config's features.
 * Providers marked @Singleton run once per component; the unscoped ones, including the view
 * models, the config holder and the consent factory, run again on every injection. Consent plugin
 * factories are collected into a string-keyed map, declared in the nested Bindings module.
 */
package tv.accedo.one.app.di

import al.ConsentManagementFactory
import android.app.Application
import androidx.annotation.Nullable
import cmp.DialogConsentPlugin
import com.maoritelevision.newsapp.R
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds
import dagger.multibindings.StringKey
import datastore.BillingDataStore
import datastore.UserDataStore
import kl.ServiceVariationFactory
import el.PreferencesDataStore
import lj.ConfigHolder
import ml.PluginFactory
import network.Backend
import ol.AuthRepository
import ol.AuthTveRepository
import ol.BeaconRepository
import ol.ConfigRepository
import ol.PlaybackRepository
import ol.UserRepository
import okhttp3.OkHttpClient
import repository.BillingRepository
import repository.ContentRepository
import tk.PlayerViewModel
import tv.accedo.one.app.cast.CastViewModel
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import javax.inject.Provider
import javax.inject.Singleton

/** The app-wide objects: the backend, the repositories, the stores and the plugin factories. */
@Module(includes = [AppModule.Bindings::class])
object AppModule {

    /**
     * Lets classes depend on plain Application; the OneApplication comes from the component
     * factory's bound instance.
     */
    @Provides
    fun application(application: OneApplication): Application = application

    /** The backend at the `backend_url` setting; requests carry the signed-in session's token. */
    @Provides
    @Singleton
    fun backend(application: Application, userDataStore: UserDataStore): Backend = Backend(
        application.getString(R.string.backend_url),
        OkHttpClient.Builder().addInterceptor { chain ->
            val token = userDataStore.getSessionToken()
            // The token is read on each request rather than when the client is built, so signing
            // in or out changes later requests without a new backend; with no token the request
            // goes out unchanged.
            chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build(),
    )

    /**
     * Each repository built on the backend is a singleton sharing its one HTTP client and token
     * interceptor.
     */
    @Provides
    @Singleton
    fun configRepository(backend: Backend): ConfigRepository = ConfigRepository(backend)

    @Provides
    @Singleton
    fun contentRepository(backend: Backend): ContentRepository = ContentRepository(backend)

    /**
     * Gets the same UserRepository and UserDataStore singletons as every other class that injects
     * them.
     */
    @Provides
    @Singleton
    fun authRepository(backend: Backend, userDataStore: UserDataStore, userRepository: UserRepository): AuthRepository =
        AuthRepository(backend, userDataStore, userRepository)

    @Provides
    @Singleton
    fun authTveRepository(backend: Backend, userDataStore: UserDataStore): AuthTveRepository = AuthTveRepository(backend, userDataStore)

    @Provides
    @Singleton
    fun userRepository(backend: Backend, userDataStore: UserDataStore): UserRepository = UserRepository(backend, userDataStore)

    @Provides
    @Singleton
    fun playbackRepository(backend: Backend): PlaybackRepository = PlaybackRepository(backend)

    /**
     * Unlike the other repositories, this one is built from the application alone and does not
     * take the backend.
     */
    @Provides
    @Singleton
    fun beaconRepository(application: Application): BeaconRepository = BeaconRepository(application)

    @Provides
    @Singleton
    fun preferencesDataStore(application: Application): PreferencesDataStore = PreferencesDataStore(application)

    /**
     * The one user store of the graph: the backend's interceptor and the auth, user, billing and
     * cast objects all receive this instance.
     */
    @Provides
    @Singleton
    fun userDataStore(application: Application): UserDataStore = UserDataStore(application)

    @Provides
    @Singleton
    fun pluginFactory(application: Application): PluginFactory = PluginFactory(application)

    /**
     * A singleton, so every class injecting analytics shares one instance built from the
     * preferences store, plugin factory and config repository.
     */
    @Provides
    @Singleton
    fun oneAnalytics(
        preferencesDataStore: PreferencesDataStore,
        pluginFactory: PluginFactory,
        configRepository: ConfigRepository,
    ): OneAnalytics = OneAnalytics(preferencesDataStore, pluginFactory, configRepository)

    /**
     * Unscoped, so each injection builds a new holder over the shared config repository.
     */
    @Provides
    fun configHolder(application: Application, configRepository: ConfigRepository): ConfigHolder =
        ConfigHolder(application, configRepository)

    @Provides
    fun consentManagementFactory(
        application: Application,
        configRepository: ConfigRepository,
        factories: Map<String, @JvmSuppressWildcards ConsentManagementPlugin.Factory>,
    ): ConsentManagementFactory = ConsentManagementFactory(application, configRepository, factories)

    /** A new player view model for each player screen. */
    @Provides
    fun playerViewModel(contentRepository: ContentRepository, playbackRepository: PlaybackRepository): PlayerViewModel =
        PlayerViewModel(contentRepository, playbackRepository)

    /** The download manager of the config's enabled offline feature; null while there is none. */
    @Provides
    @Nullable
    fun downloadManager(
        pluginFactory: PluginFactory,
        configRepository: ConfigRepository,
        contentRepository: ContentRepository,
        playbackRepository: PlaybackRepository,
        preferencesDataStore: PreferencesDataStore,
    ): DownloadManager? =
        pluginFactory.createDownloadManager(configRepository.config.features, contentRepository, playbackRepository, preferencesDataStore)

    /** The store plugin of the config's enabled IAP feature; null while there is none. */
    @Provides
    @Nullable
    fun iapPlugin(pluginFactory: PluginFactory, configRepository: ConfigRepository): IapPlugin? =
        pluginFactory.createIapPlugin(configRepository.config.features)

    /**
     * One billing store, shared by the billing repository and by every billing view model the
     * unscoped provider creates.
     */
    @Provides
    @Singleton
    fun billingDataStore(application: Application): BillingDataStore = BillingDataStore(application)

    /**
     * The billing repository is a singleton, so each new billing view model works against the same
     * repository.
     */
    @Provides
    @Singleton
    fun billingRepository(
        application: Application,
        backend: Backend,
        userDataStore: UserDataStore,
        billingDataStore: BillingDataStore,
    ): BillingRepository = BillingRepository(application, backend, userDataStore, billingDataStore)

    /** A new billing view model for each plans screen. */
    @Provides
    fun billingViewModel(
        configRepository: ConfigRepository,
        application: Application,
        iapPlugin: Provider<IapPlugin>,
        userDataStore: UserDataStore,
        userRepository: UserRepository,
        billingRepository: BillingRepository,
        billingDataStore: BillingDataStore,
        analytics: OneAnalytics,
    ): BillingViewModel =
        BillingViewModel(configRepository, application, iapPlugin, userDataStore, userRepository, billingRepository, billingDataStore, analytics)

    /**
     * Built anew on each injection from two string resources; nothing in it comes from the config.
     */
    @Provides
    fun serviceVariationFactory(application: Application): ServiceVariationFactory =
        ServiceVariationFactory(application.getString(R.string.service_org_hash), application.getString(R.string.service_api_hash))

    /** The player's cast view model; cast is available only where the config's "google" cast feature is on. */
    @Provides
    fun castViewModel(
        application: Application,
        configRepository: ConfigRepository,
        contentRepository: ContentRepository,
        playbackRepository: PlaybackRepository,
        userDataStore: UserDataStore,
        serviceVariationFactory: ServiceVariationFactory,
    ): CastViewModel = CastViewModel(application, configRepository, contentRepository, playbackRepository, userDataStore, serviceVariationFactory)

    /** The consent plugin of this build: the consent screen's stand-in. */
    @Provides
    @IntoMap
    @StringKey(DialogConsentPlugin.KEY)
    fun dialogConsentFactory(): ConsentManagementPlugin.Factory = DialogConsentPlugin.FACTORY

    @Module
    interface Bindings {
        /** The consent plugins of this build, by config key. */
        @Multibinds
        fun consentManagementFactories(): Map<String, ConsentManagementPlugin.Factory>
    }
}
