/*
 * Represents one file-manager entry with its metadata and chooses an icon for it. getIcon returns
 * a drawable resource id for most entry types, but for plain files it first calls detectIcon.
 * detectIcon reads the MIME type from the content resolver and, depending on the type, returns a
 * firmware icon, an APK's own icon, a scaled image thumbnail, or the icon of the first activity
 * that can view the file. The stored Context gives access to the package manager, resolver and
 * resources. Companion helpers check paths on disk and turn exceptions into fallback values.
 */
package aab.ru.foglamp.models.filemanager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import aab.ru.foglamp.R
import aab.ru.foglamp.models.fog.FLFileFirmware
import aab.ru.foglamp.utils.dpToPx
import aab.ru.foglamp.utils.getURI
import aab.ru.foglamp.utils.logE
import java.io.File
import kotlin.math.min

data class FLFile(
    val context: Context,
    val parentPath: String? = null,
    val path: String,
    val name: String = "",
    val fileSize: String = "",
    val fileType: FLFileType,
    val readOnly: Boolean = false,
    val freeSize: Long = -1,
    val size : Long = -1,
    val dateTime : Long = -1,
    val isSelected: Boolean = false,
    val position : Long = 0,
    val permissions : String = "",
    val uid : String = "",
    val gid : String = "",
    val dateTimeModification: String = "",
    val dateModification: String = "",
    val timeModification: String = ""
                  ) {
    companion object {
        /**
         * If building or querying the File throws, this returns true. A null path is checked as
         * the empty path.
         */
        fun isFile(path : String?) : Boolean {
            try {
                return File(path ?: "").isFile
            } catch (e: Exception) {
                return true
            }
        }

        /**
         * Returns true only for an existing directory the process can write to. A null path throws
         * inside the try and so gives false.
         */
        fun isDirectoryWritable(directoryPath: String?):Boolean{
            return try{
                val directory = File(directoryPath!!)
                if (directory.isDirectory)
                    directory.canWrite()
                else
                    false
            }catch(e: Exception){
                false
            }
        }

        /**
         * Follows the same pattern as isDirectoryWritable, but for regular files and read access.
         */
        fun isFileReadable(directoryPath: String?):Boolean{
            return try{
                val file = File(directoryPath!!)
                if (file.isFile)
                    file.canRead()
                else
                    false
            }catch(e: Exception){
                false
            }
        }

        /**
         * Returns "" both when the path has no parent, such as "a.txt", and when an error occurs.
         */
        fun extractFileParentDir(path: String) : String {
            return try {
                File(path).parent ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * Parses the archive's manifest without installing it. Setting sourceDir and publicSourceDir
     * to the file lets loadIcon read the icon from the archive itself. Returns null when the
     * archive can't be parsed.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun extractApkIcon(): Drawable? {
        val pm = context.packageManager

        val apk: PackageInfo? = pm.getPackageArchiveInfo(path, 0)
        val appInfo = apk?.applicationInfo ?: return null
        appInfo.sourceDir = path
        appInfo.publicSourceDir = path
        return appInfo.loadIcon(pm)
    }

    private fun extractThumbnailImage(): Drawable? {
        try {
            // ImageDecoder needs API 28, so older devices get null here and the caller falls back
            // to a default icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
            val uri = File(path).getURI(context) ?: return null
            val src: ImageDecoder.Source =
                ImageDecoder.createSource(context.contentResolver, uri)
            val drawable = ImageDecoder.decodeBitmap(src) { imageDecoder, imageInfo, _ ->
                val px = 72.dpToPx(context)
                val sampleSize = min(
                    imageInfo.size.width / px,
                    imageInfo.size.height / px
                )
                if (sampleSize > 1) imageDecoder.setTargetSampleSize(sampleSize)
            }
            return BitmapDrawable(context.resources, drawable)
        } catch (e: Exception) {
            return null
        }
    }

    private fun detectIcon(): Drawable? {
        try {
            logE(this, "!!!mime path :: $path")
            val uri = File(path).getURI(context) ?: return null
            val mime = context.contentResolver.getType(uri)
            logE(this, "!!!mime $mime :: $path")
            if (mime == "application/octet-stream") {
                // generic binary: only firmware archives get an icon
                if (File(path).extension.lowercase() == FLFileFirmware.EXTENSION && FLFileFirmware.checkZip(path).first)
                    return ContextCompat.getDrawable(context, R.drawable.foglamp_firmware)
                return null
            }
            if (mime == "application/vnd.android.package-archive")
                return extractApkIcon()
            // Stops the lookup for an unknown type before the contains check, which needs a
            // non-null string.
            if (mime == null) return null
            // This is a substring match, so any MIME type containing "image/" is treated as an
            // image.
            if (mime.contains("image/")) {
                return extractThumbnailImage()
            }
            val packageManager = context.packageManager
            val mainIntent = Intent(Intent.ACTION_VIEW)
            mainIntent.data = uri
            mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // API 33 added the ResolveInfoFlags overload; earlier versions use the int-flags form.
            val list: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageManager.queryIntentActivities(
                    mainIntent, PackageManager.ResolveInfoFlags.of(0L))
            else
                packageManager.queryIntentActivities(mainIntent, 0)
            // Only the first matching activity's icon is used. If no activity matches, the result
            // is null and getIcon uses its default file icon.
            val drawable = list.firstOrNull()?.loadIcon(packageManager)
            logE(this@FLFile, "!!!mime after ${path} :: ${list.joinToString { it.activityInfo.name}}")
            return drawable
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The return value is either an Int resource id or a Drawable, so callers must handle both.
     * File entries trigger disk and package-manager queries through detectIcon.
     */
    fun getIcon(): Any? {
        return when (fileType) {
            FLFileType.Unknown -> R.drawable.outline_draft_24
            FLFileType.FolderGoUp -> R.drawable.outline_arrow_upward_alt_24
            FLFileType.File -> detectIcon() ?: R.drawable.outline_news_24
            FLFileType.Folder -> R.drawable.outline_folder_24
            FLFileType.RootFolder -> R.drawable.outline_folder_24
            FLFileType.Downloads -> R.drawable.folder_download
            FLFileType.Photo -> R.drawable.outline_photo_24
            FLFileType.SDCard -> R.drawable.outline_sd_card_24
            else -> {}
        }
    }

    /**
     * Every listed type returns path unchanged. Any other type, such as Unknown or FolderGoUp,
     * yields "".
     */
    fun getFullPath(): String {
        return try {
            when (fileType) {
                FLFileType.RootFolder,
                FLFileType.SDCard,
                FLFileType.Downloads,
                FLFileType.Photo -> path
                FLFileType.Folder,
                FLFileType.File -> path
                else -> ""
            }
        } catch (e: Exception) {
            ""
        }
    }
}
