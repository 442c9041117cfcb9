package base

import dagger.android.support.DaggerAppCompatActivity

/** The base of the app's injected activities: Dagger fills their @Inject fields in onCreate. */
open class BaseActivity : DaggerAppCompatActivity()
