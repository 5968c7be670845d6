/*
 * Drives a firmware upload to the fog lamp by reacting to commands the device reports through the
 * Wi-Fi repository. Each packet request is answered by sending that packet's bytes, and the upload
 * state is published as a Download through stateUpdate. The end, not-in-update-mode and error
 * replies turn into Done or Error states. The FogLampFirmware instance is the shared source of
 * packets, percent and byte counts. The two sendCommand overloads run in viewModelScope and share
 * one pattern: send, optionally toast, then call back.
 */
package aab.ru.foglamp.viewmodels

import android.app.Application
import androidx.lifecycle.viewModelScope
import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.models.fog.FogLampFirmware
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class UpdateFirmwareViewModel @Inject constructor(
    application: Application, private val _wiFiRepository: WiFiRepository
) : BaseViewModel(application) {
    /**
     * Internal so code in the same module can reach the repository that the view model was
     * injected with.
     */
    internal val wiFiRepository: WiFiRepository get() = _wiFiRepository

    private val stateFogLampCommand: StateFlow<FogLampCommand> get() = wiFiRepository.stateFogLampCommand

    /**
     * Starts as Unknown until the first device reply or sendUpdate call; StateFlow drops a new
     * value equal to the current one.
     */
    private val _stateUpdate = MutableStateFlow<Download>(Download.Unknown)
    val stateUpdate: StateFlow<Download> get() = _stateUpdate

    fun sendUpdate(download: Download) {
        _stateUpdate.update { download }
    }

    private var jobUpload: Job? = null
    /**
     * Created on first use; it supplies packets and the progress figures read in the
     * packet-request branch.
     */
    internal val fogLampFirmware by lazy { FogLampFirmware() }

    init {
        // Collection starts at construction, so device replies are handled for the view model's
        // whole life and stop when viewModelScope is cancelled.
        listenFogLampCommand()
    }

    override fun onCleared() {
        jobUpload?.cancel()
        super.onCleared()
    }

    private fun listenFogLampCommand() {
        viewModelScope.launch {
            stateFogLampCommand.collect { command ->
                logE(this, "!!!foglampcommand = $command")
                // Codes not matched below are ignored, since the when has no else branch.
                when (command.command.toInt()) {
                    // The device requests the firmware packet with the given index
                    FogLampCommandType.Update.UPDATE_PACK_NUMBER -> {
                        // Takes the first value as the packet index; a missing or non-numeric
                        // value becomes 0, so [] or ["x"] both request packet 0, and ["12"]
                        // requests 12.
                        val index = (command.value.getOrNull(0) ?: "0").toIntOrNull() ?: 0
                        val data = fogLampFirmware.getPacket(index)
                        // With no packet for that index, an Error is published and only this
                        // command is skipped; return@collect leaves the lambda, so later commands
                        // are still collected.
                        if (data == null) {
                            sendUpdate(
                                Download.Error(
                                    resString(
                                        R.string.updating_firmware_packet_not_found, context
                                    )
                                )
                            )
                            return@collect
                        }

                        // Picks the unit language for the byte sizes by comparing a localized
                        // resource with "RU", ignoring case.
                        val isRu = (resString(R.string.language_const, context).equals("RU", true))
                        val progressText = String.format(
                            resString(R.string.update_progress_firmware, context),
                            "${fogLampFirmware.percent}%",
                            fogLampFirmware.byteAllSend.convertBytesToMeasure(isRu),
                            fogLampFirmware.fileSize.convertBytesToMeasure(isRu)
                        )
                        logE(this, "!!!foglampcommand send = $index :: ${data.toHexString()}")
                        // Sent without a toast and with an empty callback, so a failed upload is
                        // not reported here; progress is published without waiting for the send
                        // result.
                        sendCommand(data, false) {
                        }
                        sendUpdate(Download.Progress(progressText))
                    }

                    FogLampCommandType.Update.UPDATE_END -> {
                        sendUpdate(
                            Download.Done(
                                resString(R.string.updating_firmware_update_ok, context)
                            )
                        )
                    }
                    FogLampCommandType.Update.UPDATE_NOT_MODE -> sendUpdate(
                        Download.Error(
                            resString(
                                R.string.updating_firmware_not_update_mode, context
                            )
                        )
                    )
                    FogLampCommandType.Update.UPDATE_ERROR -> sendUpdate(
                        Download.Error(
                            resString(
                                R.string.updating_firmware_update_error, context
                            )
                        )
                    )
                }
            }

        }
    }

    /**
     * Converts each parameter with toString into a FogLampAction; the toast, if enabled, is shown
     * before onResult receives the repository's boolean.
     */
    fun <T> sendCommand(
        fogLampCommandType: FogLampCommandType,
        params: List<T> = emptyList(),
        isShowToast: Boolean = true,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            logE(this, "!!!Result run command  :: $fogLampCommandType")
            val result =
                wiFiRepository.sendFogLampCommand(
                    FogLampAction(
                        fogLampCommandType,
                        params.map { it.toString() }
                    )
                )
            val showText = if (result) String.format(
                resString(R.string.settingscreen_send_command_ok, context), ""
            )
            else String.format(
                resString(R.string.settingscreen_send_command_error, context), ""
            )
            if (isShowToast) showToast(context, showText)
            onResult(result)
        }
    }

    /**
     * Sends the raw bytes through sendUpload instead of building a FogLampAction; the toast and
     * callback order matches the other overload.
     */
    fun sendCommand(
        data: ByteArray,
        isShowToast: Boolean = true,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            logE(this, "!!!Result run command  :: ${data.joinToString()}")
            val result = wiFiRepository.sendUpload(data)
            val showText = if (result) String.format(
                resString(R.string.settingscreen_send_command_ok, context), ""
            )
            else String.format(
                resString(R.string.settingscreen_send_command_error, context), ""
            )
            if (isShowToast) showToast(context, showText)
            onResult(result)
        }
    }
}
