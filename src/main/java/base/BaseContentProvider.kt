package base

import dagger.android.DaggerContentProvider

/** A content provider whose `@Inject` fields Dagger fills when it is created. */
abstract class BaseContentProvider : DaggerContentProvider()
