/*
 * Activity that shows the Compose file manager screen edge to edge and passes itself to that
 * content. The companion holds string keys for the options passed in and for the path and URI
 * results handed back.
 */
package aab.ru.foglamp.activities

import aab.ru.foglamp.activities.ui.FileManagerActivityContent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class FileManagerActivity : Hilt_FileManagerActivity() {

    companion object {
        const val FILE_MANAGER_OPTIONS = "FILE_MANAGER_OPTIONS"
        const val FILE_MANAGER_PATH_RESULT = "FILE_MANAGER_PATH_RESULT"
        const val FILE_MANAGER_URI_RESULT = "FILE_MANAGER_URI_RESULT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content is laid out behind the system bars.
        enableEdgeToEdge()

        setContent {
            // The content gets the activity so it can act on it directly.
            FileManagerActivityContent(
                activity = this
            )
        }
    }
}
