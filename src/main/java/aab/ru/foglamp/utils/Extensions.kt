/*
 * Collects small shared helpers: logging with a class-name tag, color and hex conversion, byte and
 * number conversion, version-aware Parcelable reads, Compose launchers for activity results,
 * screenshot saving, and a saveable state map. Most helpers are stand-alone extensions. The
 * screenshot flow spans two of them: takeScreenshot's launcher yields a DocumentFile,
 * saveScreenshot writes the PNG into it, and the resulting URI goes to the clipboard. Errors are
 * mostly caught locally and turned into null, 0.0, an empty array or a toast instead of being
 * thrown.
 */
package aab.ru.foglamp.utils

import aab.ru.foglamp.R
import aab.ru.foglamp.activities.FileManagerActivity
import aab.ru.foglamp.services.showToast
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.util.TypedValue
import android.view.Window
import android.view.WindowInsets
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.documentfile.provider.DocumentFile
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

//Логирование
private fun eLog(title: String, message: String) {}
fun Composable.logE(message: String) = eLog(this.javaClass.simpleName,message)
fun Any.logE(message: String) = eLog(this.javaClass.simpleName,message)
/**
 * The tag is the simple name of the class enclosing the anonymous object created here, which is
 * the class that holds the calling code.
 */
@Composable fun logE(message: String) = eLog(object : Any() {}.javaClass.enclosingClass.simpleName,message)
@JvmName("logEOf") fun logE(obj: Any?, message: String) = eLog(obj?.javaClass?.simpleName ?: "", message)

// Цвета
fun String.colorHexToColor(): Color {
    // With a leading '#', the digits are left-padded with 'F' to eight, so "#FF0000" becomes
    // "FFFF0000" (opaque red, ARGB). Without '#', the text is parsed as-is, so "FF0000" gives
    // alpha 0. An empty string throws from first().
    val colorStr = (if (this.first().toString()=="#") this.replaceFirst("#","").padStart(8,'F') else this)
    return Color(colorStr.toLong(16))
}
/**
 * Each channel is scaled by 255 and truncated, so red 1.0 becomes "ff". The alpha-first order
 * matches the ARGB form colorHexToColor reads.
 */
fun Color.toHexCode(useAlpha : Boolean = false): String =
    if (useAlpha) String.format("#%02x%02x%02x%02x",(alpha*255).toInt(), (red*255).toInt(), (green*255).toInt(), (blue*255).toInt())
    else String.format("#%02x%02x%02x",(red*255).toInt(), (green*255).toInt(), (blue*255).toInt())

// Конвертация
fun Long.toBoolean() = (this != 0L)
fun Boolean.toLong() = if(this) 1L else 0L
/**
 * The bytes are read big-endian, so [0,0,1,0] gives 256. More than four bytes overflow the buffer,
 * and fewer than four underflow when the int is read.
 */
fun ByteArray.toInt() = ByteBuffer.allocate(4).put(this).apply { flip() }.int
fun Int.toByteArray(): ByteArray = ByteBuffer.allocate(4).putInt(this).array()
/**
 * Little-endian 1u gives [1,0,0,0]. The bits are kept as-is when converting to Int, so values
 * above Int.MAX_VALUE still encode correctly.
 */
fun UInt.toByteArray(order : ByteOrder = ByteOrder.BIG_ENDIAN) = ByteBuffer.allocate(4).apply { order(order); putInt(this@toByteArray.toInt()) }.array()

// Имя класса
fun Any.getClassName(): String {
    // A KClass or Class receiver reports the class it represents, not its own runtime type.
    // KClass.simpleName is null for anonymous classes, and that case becomes "".
    when (this) {
        is KClass<*> -> return this.simpleName ?: ""
        is Class<*> -> { return this.simpleName }
    }
    return this.javaClass.simpleName
}

//Десятичный разделитель
@RequiresApi(Build.VERSION_CODES.GINGERBREAD)
fun currentDecimalSeparator(): Char = DecimalFormatSymbols.getInstance().decimalSeparator
/**
 * In a comma-decimal locale "3,5" becomes "3.5" and parses to 3.5. In a dot locale the same text
 * fails to parse. Unparseable text returns 0.0, which cannot be told apart from a real "0".
 */
fun String.toDoubleEx(): Double {
    val sourceString = this
    val separator = currentDecimalSeparator()
    val value = when (separator) {
        ',' -> sourceString.replace(separator,'.')
        else -> sourceString
    }.toDoubleOrNull()
    return value ?: 0.0
}

//Ресурсы
fun Int.resString(ctx: Context): String = ctx.getString(this)
@JvmName("resStringOf") fun resString(id: Int, ctx: Context): String = id.resString(ctx)

//Парсер
inline fun <reified T: Parcelable> Intent.parcelable(key: String): T? =
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, T::class.java)
    else @Suppress("DEPRECATION") getParcelableExtra(key) as? T
inline fun <reified T: Parcelable> Bundle.parcelable(key: String): T? =
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(key, T::class.java)
    else @Suppress("DEPRECATION") getParcelable(key) as? T
inline fun <reified T: Parcelable> Bundle.parcelableArrayList(key: String): java.util.ArrayList<T>? =
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayList(key, T::class.java)
    else @Suppress("DEPRECATION") getParcelableArrayList(key)
inline fun <reified T: Parcelable> Intent.parcelableArrayList(key: String): java.util.ArrayList<T>? =
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(key, T::class.java)
    else @Suppress("DEPRECATION") getParcelableArrayListExtra(key)
/**
 * The result is typed as Parcelable elements, not T, so callers must cast each item.
 */
inline fun <reified T: Parcelable> Intent.parcelableArray(key: String): Array<out Parcelable?>? =
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayExtra(key, T::class.java)
    else @Suppress("DEPRECATION") getParcelableArrayExtra(key)

@Composable
inline fun<reified VM : ViewModel> activityViewModel(): VM {
    // Resolving the store from LocalContext scopes the Hilt ViewModel to the Activity, so every
    // composable calling this gets the same instance.
    val activity = LocalContext.current as? ViewModelStoreOwner
        ?: throw IllegalStateException("Context is not a ViewModelStoreOwner")
    return hiltViewModel(viewModelStoreOwner = activity)
}
fun Long.formatDuration(): String {
    // Days are discarded. For example, 90061001 ms splits into 1 day, 1 h, 1 min, 1 s and 1 ms,
    // and prints "01:01:01.001".
    return milliseconds.toComponents { _, hours, minutes, seconds, nanoseconds ->
        String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hours, minutes, seconds, nanoseconds / 1000000L)
    }
}
fun ByteArray.toUTF8() = String(this, Charsets.UTF_8)
fun String.toWIN1251() = this.toByteArray(Charset.forName("windows-1251"))
/**
 * FileProvider throws when the file lies outside the provider's configured paths; that, like any
 * other exception, yields null.
 */
fun File.getURI(context: Context, authority: String = "aab.ru.foglamp.provider") = try {
        FileProvider.getUriForFile(context, authority,this)
    } catch(e: Exception) { null }
fun String.quoted() = "\"" + this + "\""
/**
 * One quote is removed at each end independently. "\"a" gives "a", and a lone "\"" gives "",
 * because after dropping the first quote nothing is left to end with one.
 */
fun String.unquoted(): String {
    var res = this
    if (res.startsWith('"')) res = res.drop(1)
    if (res.endsWith('"')) res = res.dropLast(1)
    return res
}

fun String.commaToDot() = this.replace(',','.')

@RequiresApi(Build.VERSION_CODES.O)
fun String.toLocalDate(pattern: String) : LocalDate? =
    try {
        // The runtime check duplicates the annotation's guard. Any parse failure is logged and
        // returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LocalDate.parse(this, DateTimeFormatter.ofPattern(pattern)) else null
    } catch (e: Exception) { this.logE("!!!datetime = err ${e.localizedMessage}"); null }

/**
 * lines() also counts an empty line after a trailing newline, so "a\n" counts as multiline.
 */
fun String.isMultiline(): Boolean = this.lines().size > 1
inline fun <reified T> Any.castToList(): List<T>? = if (this is MutableList<*>) {
        val filteredList = this.filterIsInstance<T>()
        // Null is returned unless every element is a T. For example, [1, "a"] cast to Int gives
        // null, not [1].
        if (filteredList.size == this.size) filteredList else null
    } else null
fun <T : Serializable> T.serialize(): ByteArray = try {
        val byteArrayOut = ByteArrayOutputStream()
        // Closing the stream before toByteArray flushes the buffered object data. Any failure
        // returns an empty array, which deserialize turns into null.
        ObjectOutputStream(byteArrayOut).apply { writeObject(this@serialize) }.close()
        byteArrayOut.toByteArray()
    } catch (e : Exception) { listOf<Byte>().toByteArray() }
inline fun <reified T : Serializable> ByteArray.deserialize(): T? = try {
        val byteArrayIn = ByteArrayInputStream(this)
        // Data of another type yields null through the safe cast, and malformed bytes yield null
        // through the catch.
        ObjectInputStream(byteArrayIn).readObject() as? T
    } catch (e : Exception) { null }
@Composable
fun KeepScreenOn(activity: Activity?) = DisposableEffect(Unit) {
    val window = activity?.window
    window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    onDispose {
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
fun Activity.setStatusBarColor(color: Int, useDarkColor: Boolean) {
    val window: Window = this.window
    val controller = WindowCompat.getInsetsController(window, window.decorView)

    controller.apply {
        isAppearanceLightStatusBars = !useDarkColor  // Меняем цвет иконок на темный
        isAppearanceLightNavigationBars = !useDarkColor  // Меняем цвет иконок на темный
    }

    // Цвет фона под системными панелями через отступы
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // This listener replaces any earlier one on decorView. It paints the decor background and
        // pads it by the bar heights so content sits between the bars. The insets are returned
        // unconsumed so children still receive them.
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
            val navigationBarInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            val statusBarHeight = statusBarInsets.top
            val navigationBarHeight = navigationBarInsets.bottom

            view.setBackgroundColor(color)
            view.setPadding(0, statusBarHeight, 0, navigationBarHeight)
            insets
        }

    } else {
        // Жёсткая смена цвета для старых версий Android
        window.statusBarColor = color
        window.navigationBarColor = color
    }
}
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@Composable
fun Context.takeScreenshot(onResult: (Boolean, DocumentFile?) -> Unit) =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            this.logE("!!!takeScreenshot = $result")
            if (result.resultCode == Activity.RESULT_OK) {
                // The returned URI is wrapped as a tree DocumentFile. An OK result without data
                // reports false, while a cancelled result calls nothing.
                result.data?.data?.let { onResult(true, DocumentFile.fromTreeUri(this, it)) } ?: onResult(false, null)
            }
        } catch (e: Exception) {
            showToast(this, e.localizedMessage ?: "")
        }
    }
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@Composable
fun Context.takeFileManager(onResult: (String?, Uri?) -> Unit) =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            if (result.resultCode == Activity.RESULT_OK) {
                // An OK result with no intent returns without calling onResult. Only non-OK
                // results report (null, null).
                val intent = result.data ?: return@rememberLauncherForActivityResult
                val path = intent.getStringExtra(FileManagerActivity.FILE_MANAGER_PATH_RESULT)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(FileManagerActivity.FILE_MANAGER_URI_RESULT, Uri::class.java)
                else @Suppress("DEPRECATION") (intent.getParcelableExtra<Parcelable>(FileManagerActivity.FILE_MANAGER_URI_RESULT) as? Uri)
                onResult(path, uri)
            } else onResult(null,null)
        } catch (e: Exception) { showToast(this, e.localizedMessage ?: "") }
    }

fun Context.saveScreenshot(scope: CoroutineScope, graphicsLayer: GraphicsLayer, documentFile: Any? = null) {
    scope.launch {
        this.logE("!!!SCREENSHOT")
        try {
            var bitmap : ImageBitmap? = null
            val startTime = System.currentTimeMillis()
            // The layer is polled every 100 ms. Capture failures are tolerated until 5 s have
            // passed since the start, then a timeout is thrown and reported through the toast
            // below.
            while (isActive && (bitmap == null)) {
                //Пауза 0,1 сек
                delay(100)
                try { bitmap = graphicsLayer.toImageBitmap() } catch (e: Exception) {
                    //Таймаут 5 сек
                    if ((System.currentTimeMillis() - startTime) > 5000) throw Exception("Timeout take Screenshot")
                }
            }
            val bmp = bitmap!!.asAndroidBitmap()
            // The name has one-second resolution, so two captures in the same second target the
            // same file. Each branch below removes the older one first.
            val fileName = "Screen${SimpleDateFormat("yyMMddHHmmss", java.util.Locale.US).format(Date())}.png"
            val file = when (documentFile) {
                is String -> { File(documentFile, fileName) }
                is DocumentFile -> { documentFile.findFile(fileName)?.delete(); documentFile.findFile(fileName) ?: documentFile.createFile("image/png", fileName) }
                else -> { File(File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"Screenshots").apply { mkdirs() }.absolutePath, fileName) }
            }
            val path = when (file) {
                is File -> {
                    // The PNG is written (quality is ignored for this lossless format), then
                    // shared as a FileProvider URI, which is null if the path is outside the
                    // provider's paths.
                    file.apply { if (exists()) delete() }.also { FileOutputStream(it).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) } }.getURI(context = this@saveScreenshot)
                }
                is DocumentFile -> {
                    contentResolver.openOutputStream(file.uri)?.use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }; file.uri
                }
                else -> null
            }
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newUri(contentResolver, "Screenshot", path))
            showToast(this@saveScreenshot, R.string.screenshot_ok.resString(this@saveScreenshot))
        } catch (e: Exception) { showToast(this@saveScreenshot, e.localizedMessage ?: R.string.screenshot_error.resString(this@saveScreenshot), Toast.LENGTH_SHORT) }
    }
}

/**
 * The result is truncated. For example, 10 dp at density 2.75 gives 27.5 and then 27 px.
 */
fun Int.dpToPx(context: Context) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,this.toFloat(),context.resources.displayMetrics).toInt()

// Состояние
@Composable
fun <K, V> rememberMutableStateMapOf(vararg pairs: Pair<K, V>): SnapshotStateMap<K, V> = rememberSaveable(saver = snapshotStateMapSaver()) { pairs.toList().toMutableStateMap() }
/**
 * Entries are saved as a list of Pairs and cast back unchecked on restore. Keys and values must
 * therefore be storable in saved instance state.
 */
@Suppress("UNCHECKED_CAST")
private fun <K, V> snapshotStateMapSaver() = listSaver<SnapshotStateMap<K, V>, Any>(save = { stateMap -> stateMap.toList() }, restore = { (it as List<Pair<K, V>>).toMutableStateMap() })
