package storage

import android.content.Context
import java.io.File

/** A [FileStorage] named [name] in the app's private storage that is not backed up. */
class SecureFileStorage(context: Context, name: String) : FileStorage(File(context.noBackupFilesDir, name))
