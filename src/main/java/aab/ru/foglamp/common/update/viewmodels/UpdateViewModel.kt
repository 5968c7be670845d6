/*
 * Checks for app (APK) or lamp firmware updates, downloads and unpacks them, and then sends the
 * firmware to the lamp through the Wi-Fi repository. Every stage is reported by writing a Download
 * value into _stateUpdate through sendUpdate. A finished download also leaves its file URI in
 * storedFileName. startCheckUpdate runs the check and download on dIO, and extractFile and
 * extractFirmware prepare the downloaded file. installFirmware loads a file into the shared
 * fogLampFirmware and sends the Update command with its size and CRC32. After that,
 * listenFogLampCommand answers each packet request from the lamp out of that same fogLampFirmware
 * and sends RESET when the lamp reports the end.
 */
package aab.ru.foglamp.common.update.viewmodels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.TypeUpdates
import aab.ru.foglamp.common.update.model.common.UpdateFileInfoResponse
import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import aab.ru.foglamp.common.update.repositories.NetworkServiceRepository
import aab.ru.foglamp.models.dIO
import aab.ru.foglamp.models.fog.FLFileFirmware
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.models.fog.FogLampFirmware
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.appBuild
import aab.ru.foglamp.utils.getURI
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString
import aab.ru.foglamp.viewmodels.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Hilt supplies the Application, the network repository that fetches update info and files, and
 * the Wi-Fi repository that carries lamp commands and uploads.
 */
@HiltViewModel
class UpdateViewModel @Inject constructor(
    application: Application,
    private val repository: NetworkServiceRepository,
    private val _wiFiRepository: WiFiRepository

) : BaseViewModel(application) {
    /**
     * Holds the running check so that a new startCheckUpdate, stopCheckUpdate or onCleared can
     * cancel it before anything else starts.
     */
    private var jobUpdate: Job? = null

    /**
     * Reads straight through to the repository's flow each time it is accessed, so this view model
     * keeps no copy of the lamp's commands.
     */
    private val stateFogLampCommand: StateFlow<FogLampCommand>
        get()  = _wiFiRepository.stateFogLampCommand

    val stateFogLamp: StateFlow<FogLamp>
        get() = _wiFiRepository.stateFogLamp

    /**
     * Holds the coroutine of the latest installFirmware call, which is cancelled whenever a new
     * call starts and in onCleared.
     */
    private var jobUpload: Job? = null
    /**
     * Set only once a downloaded or extracted file is ready. It is reset to null on every caught
     * error and whenever extractFirmware rejects a firmware.
     */
    var storedFileName: Uri? = null

    /**
     * Starts as Unknown. Because it is a StateFlow, collectors see only the latest Download value,
     * so quick successive updates can replace one another.
     */
    private val _stateUpdate = MutableStateFlow<Download>(Download.Unknown)
    val stateUpdate: StateFlow<Download>
        get() = _stateUpdate

    /**
     * A single instance shared by installFirmware, which loads the file into it, and the command
     * listener, which reads packets, percent and byte counts from it.
     */
    private val fogLampFirmware by lazy { FogLampFirmware() }

    /**
     * Called both from the dIO check coroutine and from main-thread coroutines. Setting a
     * MutableStateFlow value is allowed from any thread.
     */
    fun sendUpdate(download: Download){
        _stateUpdate.value = download
    }

    override fun onCleared() {
        // Очистка
        jobUpload?.cancel()
        stopCheckUpdate()
        logE(this, "!!!INIT CLEAR")
        super.onCleared()
    }

    /**
     * Clears the repository's command state before the collector starts, because a StateFlow hands
     * its current value to every new collector at once.
     */
    init {
        logE(this, "!!!INIT")
        _wiFiRepository.clearStateFogLampCommand()
        listenFogLampCommand()

    }

    /**
     * Loads the entry fileName from the archive at path and picks one of three messages. If
     * FLFileFirmware reports an error, the message is "not found" with that error. If the firmware
     * is allowed for currentVersion, the message is "found" with its description. Otherwise it is
     * the "release not allowed" text.
     */
    private fun extractFirmware(path: String, fileName: String, currentVersion: String) {

        val firmware = FLFileFirmware.loadZip(context, path, fileName)
        val packet = firmware.firmwarePath
        val jsonBody = firmware.toJson()
        val strUpdate =
            if (firmware.lastError.isNotEmpty()) {
                String.format(
                    resString(R.string.updating_firmware_not_found_file, context), firmware.lastError
                )
                } else {
                    if (firmware.allowUpdateRelease(currentVersion)) {
                        String.format(
                            resString(R.string.update_ok_found_file_firmware, context), firmware.fileDescription
                        )
                    } else {
                        resString(R.string.updating_firmware_allow_update_release, context)
                    }
                }

        // Only a firmware found without error and allowed for the current version is offered.
        val isReady = firmware.lastError.isEmpty() && firmware.allowUpdateRelease(currentVersion)
        sendUpdate(
            if (!isReady) Download.Error(strUpdate) else
            Download.Finished(
                status = strUpdate,
                packet,
                jsonBody
            )
        )

        // The URI points at the extracted packet only when the firmware is ready. In every other
        // case it is cleared, so a file from an earlier check can't be installed by mistake.
        storedFileName = if (isReady) File(packet).getURI(context) else null
    }


    /**
     * Returns fileName unchanged when the archive already is an APK, recognised by an
     * AndroidManifest.xml or classes.dex entry. With useZip, it copies the first file entry to
     * foglamp.apk beside the archive and returns that path. Example: update.zip holding only
     * app-release.apk has no manifest at its root, so the APK is copied out as foglamp.apk. A file
     * that can't be opened as a zip throws, which is caught and turned into null.
     */
    private fun extractFile(fileName: String, useZip: Boolean = false): String? {
        return try {
            val arch = File(fileName)

            // use closes the ZipFile on every exit, including the early returns from inside this
            // block.
            ZipFile(arch).use { zipFile ->
                val entries = Collections.list(zipFile.entries())

                // Names are compared exactly, so only root-level entries count; app/classes.dex
                // would not match.
                if (entries.any { it.name in listOf("AndroidManifest.xml", "classes.dex") }) {
                    return fileName
                }

                if (useZip){
                    val path = arch.absoluteFile.parent?: ""
                    for (entry in entries) {
                        val storedFileName = path + File.separator + "foglamp.apk"
                        if (entry.isDirectory) {
                            File(storedFileName).mkdir()
                            continue
                        }
                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(File(storedFileName)).use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Returns after the first file entry, so any later entries in the archive
                        // are never written.
                        return storedFileName
                    }
                }
                null
            }
        }
        catch (e: Exception){
            null
        }
    }

    /**
     * pathUpdate must be a String URL for the online and available types, and a Uri for
     * FirmwareOffline. A wrong type fails its cast and ends in the Error state through the catch
     * below.
     */
    fun startCheckUpdate(typeUpdates: TypeUpdates, pathUpdate: Any?){
        jobUpdate?.cancel()
        jobUpdate = viewModelScope.launch(dIO) { // ✅ Сохраняем ссылку
            try {
                if (pathUpdate == null)
                    // Thrown here only so that the catch below turns it into an Error state
                    // carrying this message.
                    throw Exception("path update is null")

                if (typeUpdates == TypeUpdates.UpdateAvailableAPK ||
                    typeUpdates == TypeUpdates.APKOnline ||
                    typeUpdates is TypeUpdates.UpdateAvailableFirmware ||
                    typeUpdates is TypeUpdates.FirmwareOnline){

                    sendUpdate(Download.Progress(resString(R.string.update_start_check, context)))

                    delay(1500L)
                    // If the repository returns anything but a ByteArray, the coroutine ends
                    // without an Error or Done state. The state stays at whatever onProgress sent
                    // last.
                    val response = repository.getFileInfoUpdate(
                        pathUpdate as String,
                        "",
                        onProgress = {sendUpdate(it)}
                    ) as? ByteArray ?: return@launch

                    val releasesResponse = Json.decodeFromString<UpdateFileInfoResponse>(String(response, Charsets.UTF_8))

                    sendUpdate(Download.Progress(resString(R.string.update_ok_found_file, context)))
                    delay(1500L)

                    // Firmware types carry the lamp's own version, while both APK types compare
                    // against the installed app's build from appBuild().
                    val currentVersion = when(typeUpdates){
                        is TypeUpdates.UpdateAvailableFirmware -> typeUpdates.currentVersion
                        is TypeUpdates.FirmwareOnline -> typeUpdates.currentVersion
                        else -> appBuild()
                    }

                    if (!releasesResponse.allowUpdateRelease(currentVersion)){

                        sendUpdate(Download.Done(resString(R.string.update_last_version, context)))
                        return@launch
                    }
                    else {
                        // Maps UpdateAvailableAPK to 0, UpdateAvailableFirmware to 1, and the
                        // online types to -1. Only -1 goes on to download. For example,
                        // FirmwareOnline yields -1 and downloads, while UpdateAvailableFirmware
                        // yields 1 and only reports that an update exists.
                        if (when (typeUpdates) {
                                TypeUpdates.UpdateAvailableAPK -> 0
                                is TypeUpdates.UpdateAvailableFirmware -> 1
                                else -> -1
                            } != -1
                        ) {
                            val text = if (typeUpdates is TypeUpdates.UpdateAvailableFirmware) {
                                R.string.update_available_firmware
                            } else {
                                R.string.update_available
                            }
                            sendUpdate(Download.Done(resString(text, context)))
                            return@launch
                        }
                        else{
                            sendUpdate(Download.Progress(resString(R.string.update_load_last_apk, context)))

                            // The URL comes from the decoded release info. A result that is not a
                            // File ends the coroutine silently, just like the info request above.
                            val downloadedFile =  repository.downloadFileFromURL(
                                url = releasesResponse.downloadReleaseURL(),
                                "",
                                onProgress = {sendUpdate(it)}
                            ) as? File ?: return@launch

                            val filePath = when(typeUpdates){
                                // The download is the APK itself or an archive holding it; anything else is no update.
                                TypeUpdates.APKOnline-> extractFile(downloadedFile.absolutePath, true)
                                    ?: throw Exception(resString(R.string.updating_file_corrupted, context))
                                else -> downloadedFile.absolutePath
                            }

                            // Only APKOnline and FirmwareOnline reach this point. The firmware
                            // archive is expected to contain FogLampFirmware.aflf, and
                            // extractFirmware sets both the state and storedFileName itself.
                            when(typeUpdates){
                                is TypeUpdates.FirmwareOnline -> {
                                    extractFirmware(
                                        filePath,
                                        "FogLampFirmware.aflf",
                                        typeUpdates.currentVersion
                                    )
                                }
                                else ->{
                                    sendUpdate(
                                        Download.Finished(
                                            status = resString(R.string.update_ok_found_file_apk, context),
                                            fileName = filePath
                                        )
                                    )
                                    // For APKs the URI is set after Finished has been sent, so a
                                    // collector that reacts at once to Finished may still read the
                                    // previous storedFileName.
                                    storedFileName = File(filePath).getURI(context)
                                }
                            }
                            logE(this, "!Update storedFileName Online :: $storedFileName")
                        }
                    }
                }
                else if (typeUpdates is TypeUpdates.FirmwareOffline ){
                    // FirmwareOffline reads a file the user picked instead of a URL, and its path
                    // must be a Uri or the cast throws.
                    val uri = pathUpdate as Uri
                    sendUpdate(Download.Progress(resString(R.string.update_load_file_updates, context)))

                    delay(750L)
                    // The false flag and the uri argument select the repository's local-file
                    // variant. Its result is read as a Pair of a name and a File.
                    val response = repository.downloadFileFromURL(
                        uri = uri,
                        "",
                        false,
                        onProgress = {sendUpdate(it)}
                    ) as? Pair<*, *>

                    // The name is passed to extractFirmware as the entry to load from the archive.
                    // It becomes an empty string when the first element is not a String.
                    val fileName = (response?.first) as? String ?: ""

                    String.format(
                        resString(R.string.update_ok_found_file_firmware, context), fileName
                    )
                    val arch = (response?.second) as? File ?: return@launch

                    // Unlike the online path, no APK check happens here; the file goes straight to
                    // firmware extraction.
                    extractFirmware(arch.absolutePath, fileName, typeUpdates.currentVersion)

                    logE(this, "!Update storedFileName Offline :: $storedFileName")
                }
                else{
                    // Any other update type ends in the Error state with an empty message.
                    throw Exception("")
                }

            } catch (e: Exception) {
                // The catch also receives the CancellationException thrown when jobUpdate is
                // cancelled during a delay or a repository call, so cancelling a running check
                // also sets the Error state.
                logE(this, "Error checked $typeUpdates=${e.localizedMessage}")
                storedFileName = null
                sendUpdate(
                    Download.Error(
                        String.format(
                            resString(R.string.update_error_unknown, context),
                            e.localizedMessage
                        )
                    )
                )
            }
            // Every return@launch above skips this line; only runs that fall through or pass
            // through the catch reach it.
            logE(this, "Done=$typeUpdates")

        }
    }

    fun stopCheckUpdate(){
            jobUpdate?.cancel()
    }


    /**
     * Collects lamp commands for the whole life of the view model on viewModelScope. It handles
     * the four Update replies and ignores every other command value.
     */
    private fun listenFogLampCommand(){

      viewModelScope.launch {
            stateFogLampCommand.collect { value ->

                logE(this, "!!!foglampcommand = $value")

                when (value.command.toInt()) {
                    // the lamp asks for the firmware packet with the given index
                    FogLampCommandType.Update.UPDATE_PACK_NUMBER -> {
                        // Takes the packet index from the first value string. A missing or
                        // non-numeric value gives 0, so the first packet is sent.
                        val index = value.value.firstOrNull()?.toIntOrNull() ?: 0
                        // A null packet falls through to the "packet not found" error. A packet
                        // that exists is sent without a toast and reported as progress, and then
                        // return@collect ends handling of this one command only, while collection
                        // goes on.
                        fogLampFirmware.getPacket(index)?.let {

                            logE(this, "!!!foglampcommand send = $index :: ${it.toHexString()}")
                            sendCommand(it, isShowToast  = false){
                            }
                            // The language flag is true when the language_const resource equals
                            // "RU" in any case. It decides how convertBytesToMeasure writes the
                            // byte counts.
                            val lang = resString(R.string.language_const, context).equals("RU", ignoreCase = true)
                            val strUpdate = String.format(
                                resString(R.string.update_progress_firmware, context),
                                "${fogLampFirmware.percent}%",
                                fogLampFirmware.byteAllSend.convertBytesToMeasure(lang),
                                fogLampFirmware.fileSize.convertBytesToMeasure(lang)
                                )
                           sendUpdate( Download.Progress(strUpdate) )
                           return@collect
                        }
                        sendUpdate(
                            Download.Error(resString(R.string.updating_firmware_packet_not_found, context)),
                        )
                    }
                    FogLampCommandType.Update.UPDATE_ERROR -> {
                        //Обновляем
                        sendUpdate(
                            Download.Error(resString(R.string.updating_firmware_update_error, context)),
                        )
                    }
                    FogLampCommandType.Update.UPDATE_NOT_MODE -> {
                        //Обновляем
                        sendUpdate(
                            Download.Error(
                                resString(
                                    R.string.updating_firmware_not_update_mode,
                                    context
                                )
                            ),
                        )
                    }
                    FogLampCommandType.Update.UPDATE_END -> {
                        //Обновляем
                        sendUpdate(
                            Download.Done(resString(R.string.updating_firmware_update_ok, context))
                        )

                        // The lamp is reset right after the success state is sent. The result of
                        // the reset is ignored, but a toast is still shown because isShowToast
                        // defaults to true.
                        sendCommand(FogLampCommandType.RESET, listOf<String>()){  }
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a position of 0 or more; only the default -1 goes on to load the file. A
     * successful start only sends the Update command, and the transfer then continues packet by
     * packet as the listener answers the lamp's requests.
     */
    fun installFirmware(fileName: Uri, position: Long = -1){
        jobUpload?.cancel()

        jobUpload = viewModelScope.launch {
            if (position >= 0) return@launch

            try {
                if (!fogLampFirmware.loadFile(context, fileName)){
                    sendUpdate(
                        Download.Error(
                            String.format(
                                resString(R.string.updating_firmware_not_found_file, context),
                                fileName
                            )
                        ),
                    )
                    return@launch
                }

                val fileInfo =
                    listOf(fogLampFirmware.fileSize, fogLampFirmware.fileCRC32)
                // The size and CRC32 are turned into strings by sendCommand. The lamp's later
                // packet requests are served from the file loaded here.
                sendCommand(FogLampCommandType.Update, fileInfo) {}

            }
            catch (e: Exception){
                sendUpdate(
                    Download.Error(
                        String.format(
                            resString(R.string.update_error_unknown, context),
                            e.localizedMessage?:""
                        )

                    )
                )
            }
        }
    }
     /**
      * Turns each parameter into its toString form, waits for the repository's result, optionally
      * shows a toast, and passes the Boolean to onResult on viewModelScope's main dispatcher. The
      * empty string passed to String.format fills the placeholder in each message.
      */
     fun <T> sendCommand(
        fogLampCommandType: FogLampCommandType,
        params: List<T> = listOf(),
        isShowToast: Boolean = true,
        onResult: (Boolean) -> Unit) {
        viewModelScope.launch{
        logE(this, "!!!Result run command  :: $fogLampCommandType")
        val command = FogLampAction(fogLampCommandType, params.map { item -> item.toString() })
        val result = _wiFiRepository.sendFogLampCommand(command)

        val strOk = String.format(resString(R.string.settingscreen_send_command_ok, context),  "")
        val strError = String.format(resString(R.string.settingscreen_send_command_error, context),  "")

        if (isShowToast) showToast(context, (if (result) strOk else strError))
        onResult(result)

        }
    }

        /**
         * Sends raw bytes through sendUpload instead of a command; the listener uses it for each
         * firmware packet, with the toast turned off.
         */
        fun sendCommand(
        data: ByteArray,
        isShowToast: Boolean = true,
        onResult: (Boolean) -> Unit
        ) {
        viewModelScope.launch{
        logE(this, "!!!Result run command  :: ${data.joinToString()}")
        val result = _wiFiRepository.sendUpload(data)

            val strOk = String.format(resString(R.string.settingscreen_send_command_ok, context),  "")
            val strError = String.format(resString(R.string.settingscreen_send_command_error, context),  "")

            if (isShowToast) showToast(context, (if (result) strOk else strError))

        onResult(result)
        }
    }

}
