/*
 * Finds storage roots on an Android device, lists a directory's contents, and fills FLFile entries
 * with sizes, dates and ls-derived permissions. getAllStorage merges several sources into one
 * path-to-label map, where the first source to supply a path keeps its label.
 * getStandardDirectories and getAllFilesByPath build insertion-ordered maps keyed by file type or
 * path. List<FLFile>.update runs a single ls -l over the entries' directories, then passes each
 * file through the size, modification-time and permission readers in that order. Most helpers
 * catch their own exceptions and fall back to an empty map, an empty string or the unchanged file.
 */
package aab.ru.foglamp.models.filemanager

import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.text.TextUtils

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Candidate mount points that getAvailablePhysicalPaths checks one by one; only those that exist
 * on the device end up in the result.
 */
private val KNOWN_PHYSICAL_PATHS = listOf(
    "/storage/sdcard0",
    "/storage/sdcard1",
    "/storage/extsdcard",
    "/storage/sdcard0/external_sdcard",
    "/mnt/extsdcard",
    "/mnt/sdcard/external_sd",
    "/mnt/sdcard/ext_sd",
    "/mnt/external_sd",
    "/mnt/media_rw/sdcard1",
    "/removable/microsd",
    "/mnt/emmc",
    "/storage/external_SD",
    "/storage/ext_sd",
    "/storage/removable/sdcard1",
    "/data/sdext",
    "/data/sdext2",
    "/data/sdext3",
    "/data/sdext4",
    "/sdcard1",
    "/sdcard2",
    "/storage/microsd"
)

private val EMULATED_STORAGE_TARGET = System.getenv("EMULATED_STORAGE_TARGET")

private val separator = File.separator

private val pathSeparator = File.pathSeparator

/**
 * Keeps any existing value, so the merge called first wins for a key; getAllStorage relies on this
 * to keep StorageManager descriptions over bare paths.
 */
private fun <K, V> MutableMap<K, V>.putAllIfAbsent(map: Map<K, V>) {
    val iterator = map.iterator()
    while (iterator.hasNext()) {
        val (key, value) = iterator.next()
        putIfAbsent(key, value)
    }
}

/**
 * Reformats ls's "yyyy-MM-dd HH:mm" text as "dd.MM.yyyy HH:mm". Below API 26, or when parsing
 * fails (for example on a month-name format), the input comes back unchanged, and only the failure
 * case is logged.
 */
private fun formatDateTime(dateTime: String): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val input = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            LocalDateTime.parse(dateTime, input).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        } else {
            dateTime
        }
    } catch (ex: Exception) {
        logE(dateTime, "!!!datetime = err ${ex.localizedMessage}")
        dateTime
    }
}

/**
 * Keys and values are both the canonical path, so symlinked aliases of one mount collapse into one
 * entry. Any throw ends the scan and keeps the paths found so far.
 */
private fun getAvailablePhysicalPaths(): Map<String, String> {
    val available: MutableMap<String, String> = mutableMapOf()
    try {
        for (path in KNOWN_PHYSICAL_PATHS) {
            val file = File(path)
            val absolutePath: String = file.canonicalPath
            if (file.exists()) {
                available[absolutePath] = absolutePath
            }
        }
    } catch (_: Throwable) {
    }
    return available
}

private fun getEmulatedStorage(): Map<String, String> {
    val emulated: MutableMap<String, String> = mutableMapOf()
    try {
        var path = EMULATED_STORAGE_TARGET ?: ""
        val folders = Environment.getExternalStorageDirectory().canonicalPath.split(separator)
        val last = folders.lastOrNull()
        // Only a final segment made of digits, such as a user number "0", is appended to the
        // emulated target; other last segments leave the target unchanged.
        if (last != null && TextUtils.isDigitsOnly(last)) {
            path += "${File.separator}$last"
        }
        val absolutePath: String = File(path).canonicalPath
        emulated[absolutePath] = absolutePath
    } catch (_: Throwable) {
    }
    return emulated
}

/**
 * Labels here are user-visible volume descriptions, unlike the other sources, which map a path to
 * itself.
 */
@TargetApi(30)
private fun getExternalStorage(context: Context): Map<String, String> {
    val available: MutableMap<String, String> = mutableMapOf()
    try {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val externalFilesDirs = context.getExternalFilesDirs(null)
        for (file in externalFilesDirs) {
            // App-specific dirs sit under "<volume>/Android/data/<package>/files", so cutting at
            // "/Android/data" leaves the volume root.
            val absolutePath: String = file.canonicalPath.substringBefore("/Android/data")
            var descriptionStorage = storageManager.getStorageVolume(file)?.getDescription(context)
                ?: ""
            available[absolutePath] = descriptionStorage
        }
        // A second pass over every volume adds roots that have no app-specific dir; a failure on
        // one volume skips only that volume.
        for (volume in storageManager.storageVolumes) {
            try {
                //путь тома: до Android 10 включительно через скрытый метод getPath
                val volumePath = if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.Q) {
                    volume.javaClass.getMethod("getPath").invoke(volume) as String
                } else {
                    // Volumes with no directory, such as unmounted ones, are skipped.
                    volume.directory?.path ?: continue
                }
                available[File(volumePath).canonicalPath] = volume.getDescription(context)
            } catch (ex: Throwable) {
                continue
            }
        }
    } catch (_: Throwable) {
    }
    return available
}

/**
 * SECONDARY_STORAGE holds several paths joined by File.pathSeparator; each is canonicalised and
 * mapped to itself.
 */
private fun getAllSecondaryStorages(): Map<String, String> {
    val secondaries: MutableMap<String, String> = mutableMapOf()
    try {
        System.getenv("SECONDARY_STORAGE")?.let {
            val iterator = it.split(pathSeparator).iterator()
            while (iterator.hasNext()) {
                val path: String = iterator.next()
                val absolutePath: String = File(path).canonicalPath
                secondaries[absolutePath] = absolutePath
            }
        }
    } catch (_: Throwable) {
    }
    return secondaries
}

/**
 * Produces "available/total" text through convertBytesToMeasure, or an empty string if StatFs
 * throws, for example on a path that is not mounted.
 */
private fun calcFileSize(fullPath: String, rus: Boolean): String {
    return try {
        val stat = StatFs(fullPath)
        val availableBytes = stat.availableBytes
        val totalBytes = stat.totalBytes
        "${availableBytes.convertBytesToMeasure(rus)}/${totalBytes.convertBytesToMeasure(rus)}"
    } catch (_: Throwable) {
        ""
    }
}

/**
 * The order of the merges sets priority: paths from emulated storage or StorageManager keep their
 * labels, and the secondary and fixed-path scans only add roots not yet present.
 */
fun getAllStorage(context: Context): Map<String, String> {
    val all: MutableMap<String, String> = mutableMapOf()
    //эмулированное хранилище, иначе тома из StorageManager
    if (!EMULATED_STORAGE_TARGET.isNullOrEmpty()) {
        all.putAllIfAbsent(getEmulatedStorage())
    } else {
        all.putAllIfAbsent(getExternalStorage(context))
    }
    //получим все по переменной окружения
    all.putAllIfAbsent(getAllSecondaryStorages())
    //получим все доступные папки/точки монтирования
    all.putAllIfAbsent(getAvailablePhysicalPaths())
    return all
}

//текущее устройство в уменьшенном виде
fun getStandardDirectories(context: Context): LinkedHashMap<FLFileType, Pair<String, String>> {
    val result =
        linkedMapOf(
            FLFileType.Photo to Pair(Environment.DIRECTORY_DCIM, R.string.filemanager_photos),
            FLFileType.Downloads to Pair(
                Environment.DIRECTORY_DOWNLOADS,
                R.string.filemanager_downloads
            ),
            FLFileType.RootFolder to Pair("/", R.string.filemanager_android_root)
        ).mapValues { (key, value) ->
            Pair(value.first, value.second.resString(context))
        }


    // The root keeps the literal "/", while DCIM and Downloads are resolved to canonical
    // public-directory paths. mapValues keeps the Photo, Downloads, Root order, and the result is
    // copied into a LinkedHashMap to match the return type.
    return result.mapValues { (key, value) ->
        if (key in listOf(FLFileType.RootFolder)) {
            value
        } else {
            value.copy(first = Environment.getExternalStoragePublicDirectory(value.first).canonicalPath)
        }
    }
        .let { LinkedHashMap(it) }
}

/**
 * The key is the entry's path; the value holds the name, parent path and type. The first entry is
 * the go-up item keyed by the requested path itself, and the children follow.
 */
fun getAllFilesByPath(
    context: Context,
    path: String,
    fileExtensions: List<String>
): LinkedHashMap<String, Triple<String, String, FLFileType>> {
    val currentPath = File(path)
    // An unreadable directory raises FLFileAccessDeniedException with a localised message instead
    // of returning a partial listing.
    if (currentPath.isDirectory && !currentPath.canRead())
        throw FLFileAccessDeniedException(R.string.access_denied.resString(context))
    return LinkedHashMap<String, Triple<String, String, FLFileType>>().apply {
        //элемент перехода на уровень вверх
        this[path] = Triple(currentPath.name, currentPath.parent, FLFileType.FolderGoUp)

        // maxDepth(1) lists direct children only. The first filter drops the start directory,
        // which walkTopDown yields first. The sort puts folders before files, then orders by
        // lowercase name.
        File(path)
            .walkTopDown()
            .maxDepth(1)
            .filter { it.absolutePath != path }
        .filter {
                // Directories always pass. With an empty extension list every file passes;
                // otherwise the extension must match one entry ignoring case, so "PDF" matches
                // "pdf". Entries that are neither file nor directory are dropped.
                if (it.isDirectory || fileExtensions.isEmpty()) return@filter true
                if (it.isFile) {
                    fileExtensions.any { ext -> ext.equals(it.extension, ignoreCase = true) }
                } else {
                    false
                }
            }
            .sortedWith(compareByDescending<File>{it.isDirectory}.thenBy { it.name.lowercase() })
            .forEach {
                this[it.canonicalPath] =
                    Triple(it.name, it.parent, if (it.isDirectory) FLFileType.Folder else FLFileType.File)
            }
    }
}


/**
 * Picks Russian unit labels when the language_const resource reads "RU" in any case.
 */
private fun FLFile.isRUS() = R.string.language_const.resString(context).equals("RU", true)

/**
 * Only SD cards get free/total text, and only plain files get a byte count. A zero-length file
 * keeps size 0 but an empty size text. Every other type gets "" and -1.
 */
private fun readFileSize(file: FLFile): FLFile {
    try {
        val pair = when (file.fileType) {
            FLFileType.RootFolder, FLFileType.Downloads, FLFileType.Photo -> {
                Pair("", -1L)
            }
            FLFileType.Folder -> {
                Pair("", -1L)
            }
            FLFileType.SDCard -> {
                Pair(calcFileSize(file.path, file.isRUS()), -1L)
            }
            FLFileType.File -> {
                val fileBytes = File(file.path).length()
                val fileSize = if (fileBytes > 0) fileBytes.convertBytesToMeasure(file.isRUS())
                else ""
                Pair(fileSize, fileBytes)
            }
            else -> {
                Pair("", -1L)
            }
        }
        return file.copy(fileSize = pair.first, size = pair.second)
    } catch (_: Exception) {
        return file
    }
}

/**
 * File.lastModified returns 0 for a missing file, so such entries get dateTime 0 instead of
 * falling back.
 */
private fun readLastModifiedDate(file: FLFile) = try {
    file.copy(dateTime = File(file.path).lastModified())
} catch (ex: Exception) {
    file
}

/**
 * Runs one process for all directories at once. On any failure it returns the lines read so far,
 * possibly none, and readFilePermissions then leaves the files unchanged.
 */
private fun runProcessBuilder(listPath: Set<String>, ): List<String> {
    val arrayList = mutableListOf<String>()
    try {
        val process = ProcessBuilder(listOf("ls", "-l") + listPath).start()
        process.inputStream.bufferedReader().useLines { linesSeq ->
            arrayList.addAll(linesSeq.toList())
        }
        // The output is read fully before waitFor, so ls never blocks on a full pipe.
        process.waitFor()
    } catch (e: Exception) {
    }
    return arrayList.toList()
}

/**
 * Uses the first ls line whose name column is the name. Columns: 0 rights, 2 owner, 3 group, 4
 * size, 5 and 6 date and time, 7 the name (the rest of the line, up to a link's " -> ").
 */
private fun readFilePermissions(file: FLFile, listInfo: List<String>) = try {
    // The limit of 8 keeps names with spaces whole in column 7. Header lines such as "total 16" or
    // "/dir:" have fewer columns and never match.
    val parts = listInfo.asSequence()
        .map { it.trim().split("""\s+""".toRegex(), 8) }
        .firstOrNull { it.getOrNull(7)?.substringBefore(" -> ") == file.name }
    if (parts != null) {
        val accessRights = parts.getOrElse(0) { "" }
        val owner = parts.getOrElse(2) { "" }
        val group = parts.getOrElse(3) { "" }
        val sizeBytes = parts.getOrNull(4)?.toLongOrNull() ?: -1L
        // Joins the date and time columns into one string for formatDateTime, and also keeps them
        // separately as raw text.
        val dateTimeModified = parts.drop(5).take(2).joinToString(" ").let { formatDateTime(it) }
        val dateModified = parts.getOrElse(5) { "" }
        val timeModified = parts.getOrElse(6) { "" }

        file.copy(
            size = sizeBytes,
            permissions = accessRights,
            uid = owner,
            gid = group,
            dateTimeModification = dateTimeModified,
            dateModification = dateModified,
            timeModification = timeModified
        )
    } else {
        file
    }
} catch (_: Exception) {
    file
}

fun List<FLFile>.update(): List<FLFile> {
    try {
        // The go-up entry is left out of ls, but it still passes through the size, date and
        // permission steps. Files with a null or empty parentPath are listed through their own
        // path.
        val pathsInfo =
            this
            .filter { it.fileType != FLFileType.FolderGoUp }
            .map { it.parentPath?.ifEmpty { null } ?: it.path }
            .toSet()
            .let { runProcessBuilder(it) }

        // position is the index in the incoming list. The steps run in order, so the size from
        // the ls output replaces the File.length value, or becomes -1 when that column isn't a
        // number.
        return this
            .mapIndexed { i, file -> file.copy(position = i.toLong()) }
            .map {
                it
                    .let { f -> readFileSize(f) }
                    .let { f -> readLastModifiedDate(f) }
                    .let { f -> readFilePermissions(f, pathsInfo) }
            }
            .toList()
    } catch (_: Exception) {
        // Any failure returns a copy of the list with no positions or metadata added.
        return toList()
    }
}
