package qb

import dagger.android.support.DaggerDialogFragment

/** The base of the app's dialogs: Dagger injects their fields when they attach. */
abstract class BaseDialogFragment : DaggerDialogFragment()
