/*
 * Declares the Dagger graph: one singleton component built from the Android injection support, the
 * per-class injector bindings and the app-wide providers. The application creates it through the
 * factory, handing itself in as a bound instance, and then calls inject on itself. Each activity,
 * fragment, service, worker and provider listed in the bindings module gets its own generated
 * subcomponent, so its @Inject fields are filled from this graph when it is injected through
 * dagger.android.
 */
package tv.accedo.one.app.di

import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.android.AndroidInjectionModule
import dagger.android.ContributesAndroidInjector
import tv.accedo.one.app.MainActivity
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.app.authentication.pages.login.LoginFragment
import tv.accedo.one.app.authentication.pages.login.tve.integrated.TveIntegratedLoginTabsFragment
import tv.accedo.one.app.authentication.pages.register.RegistrationFragment
import tv.accedo.one.app.authentication.pages.secondscreenlogin.SecondScreenLoginFragment
import tv.accedo.one.app.beacon.BeaconWorker
import tv.accedo.one.app.dialogs.OneBannerDialogFragment
import tv.accedo.one.app.dialogs.OneLegalDialogFragment
import tv.accedo.one.app.downloads.DownloadsFragment
import tv.accedo.one.app.iap.IAPFragment
import tv.accedo.one.app.iap.IAPValidationService
import tv.accedo.one.app.more.MoreFragment
import tv.accedo.one.app.more.MoreItemsFragment
import tv.accedo.one.app.page.PageFragment
import tv.accedo.one.app.search.SearchFragment
import tv.accedo.one.app.search.SearchProvider
import tv.accedo.one.app.programlist.ProgramListFragment
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.app.playback.VideoPlayerFragment
import tv.accedo.one.app.user.UserAssetsFragment
import javax.inject.Singleton

/** The app's Dagger graph: injects the application and each Android component bound below. */
@Singleton
@Component(modules = [AndroidInjectionModule::class, AndroidBindings::class, AppModule::class])
interface AppComponent {
    fun inject(application: OneApplication)

    @Component.Factory
    interface Factory {
        // @BindsInstance puts the given application into the graph; AppModule's application
        // provider takes this OneApplication and offers it as plain Application.
        fun create(@BindsInstance application: OneApplication): AppComponent
    }
}

/** One injector for each activity, fragment, service and worker that Dagger injects. */
@Module
abstract class AndroidBindings {
    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun oneBannerDialogFragment(): OneBannerDialogFragment

    @ContributesAndroidInjector
    abstract fun oneLegalDialogFragment(): OneLegalDialogFragment

    @ContributesAndroidInjector
    abstract fun beaconWorker(): BeaconWorker

    @ContributesAndroidInjector
    abstract fun pageFragment(): PageFragment

    @ContributesAndroidInjector
    abstract fun searchFragment(): SearchFragment

    /**
     * The return type need not be an activity or fragment: the search provider here, like the
     * worker and the service, gets an injector factory entry in the map keyed by its class.
     */
    @ContributesAndroidInjector
    abstract fun searchProvider(): SearchProvider

    @ContributesAndroidInjector
    abstract fun moreFragment(): MoreFragment

    @ContributesAndroidInjector
    abstract fun moreItemsFragment(): MoreItemsFragment

    @ContributesAndroidInjector
    abstract fun programListFragment(): ProgramListFragment

    @ContributesAndroidInjector
    abstract fun videoPlayerActivity(): VideoPlayerActivity

    @ContributesAndroidInjector
    abstract fun videoPlayerFragment(): VideoPlayerFragment

    @ContributesAndroidInjector
    abstract fun loginFragment(): LoginFragment

    @ContributesAndroidInjector
    abstract fun registrationFragment(): RegistrationFragment

    @ContributesAndroidInjector
    abstract fun userAssetsFragment(): UserAssetsFragment

    @ContributesAndroidInjector
    abstract fun downloadsFragment(): DownloadsFragment

    @ContributesAndroidInjector
    abstract fun authenticationActivity(): AuthenticationActivity

    @ContributesAndroidInjector
    abstract fun secondScreenLoginFragment(): SecondScreenLoginFragment

    @ContributesAndroidInjector
    abstract fun tveIntegratedLoginTabsFragment(): TveIntegratedLoginTabsFragment

    @ContributesAndroidInjector
    abstract fun iapFragment(): IAPFragment

    @ContributesAndroidInjector
    abstract fun iapValidationService(): IAPValidationService
}
