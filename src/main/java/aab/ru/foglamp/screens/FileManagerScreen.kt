/*
 * Gates a file manager behind storage read/write permission. On each composition it checks that
 * permission: if it is not granted, the screen swaps itself for a PermissionScreen; otherwise it
 * hands the stack navigation and its options string to FileManagerScreenUI. The screen is
 * Parcelable, so the navigation stack can save and restore it, and it writes and reads its key and
 * options in the same order.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.PermissionType
import aab.ru.foglamp.models.PermissionsState
import aab.ru.foglamp.models.checkReadWriteStoragePermissions
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.screens.ui.filemanagerscreen.FileManagerScreenUI
import aab.ru.foglamp.utils.clnFileManagerScreen
import aab.ru.foglamp.utils.logE

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey
import com.github.terrakok.modo.stack.LocalStackNavigation
import com.github.terrakok.modo.stack.replace

class FileManagerScreen(
    override val screenKey: ScreenKey = generateScreenKey(),
    val fileManagerOptions: String = FileManagerOptions.getInstance()
) : Screen {
    @Composable
    override fun Content(modifier: Modifier) {
        logE(this, "FileManagerScreen Content")

        val localSN = LocalStackNavigation.current

        // Without storage access, ask for it first and come back here afterwards
        if (checkReadWriteStoragePermissions() != PermissionsState.Granted) {
            localSN.replace(
                PermissionScreen(
                    generateScreenKey(),
                    PermissionType.ReadWriteStorage,
                    clnFileManagerScreen
                )
            )
            // Returning here stops this composition from also drawing the file manager UI.
            return
        }

        FileManagerScreenUI(localSN, fileManagerOptions)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order here must match createFromParcel: the key first, then the options string.
        dest.writeParcelable(screenKey, flags)
        dest.writeString(fileManagerOptions)
    }

    companion object CREATOR : Parcelable.Creator<FileManagerScreen> {
        override fun createFromParcel(parcel: Parcel): FileManagerScreen = FileManagerScreen(
            parcel.readParcelable(FileManagerScreen::class.java.classLoader)!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<FileManagerScreen?> = arrayOfNulls(size)
    }
}
