package aab.ru.foglamp.common.update

import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.hilt.modules.UpdateNetworkModule
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.TypeUpdates
import aab.ru.foglamp.common.update.repositories.NetworkServiceRepository
import aab.ru.foglamp.common.update.viewmodels.UpdateViewModel
import aab.ru.foglamp.models.fog.FLFileFirmware
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.services.FogLampService
import aab.ru.foglamp.waitFor
import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import standin.lamp.LampStandIn
import standin.update.UpdateServer

/** The app-update and lamp-firmware-update jobs, against the update-server and lamp stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FreshDescriptorShadow::class])
class UpdateJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val data = File("stubs/update-server/data")
    private val server = UpdateServer.startShared(data).apply { log = {} }
    private var lamp: LampStandIn? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        // The connectivity probe is a TCP connect: point it at this machine.
        System.setProperty("foglamp.dns.ip", "127.0.0.1")
        System.setProperty("foglamp.dns.port", "${server.boundPort}")
        // FileProvider caches its roots in a static map; Robolectric gives every test a new files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        server.clearFaults()
        scope.cancel()
        lamp?.stop()
    }

    /** The Hilt singleton WiFiRepository, and the view model as its @Inject constructor takes it. */
    private fun viewModel(): Pair<UpdateViewModel, WiFiRepository> {
        val wiFi = Robolectric.buildService(FogLampService::class.java).create().get().wiFiRepository
        val repository = NetworkServiceRepository(app, UpdateNetworkModule.getUpdateKtorHttpClient())
        return UpdateViewModel(app, repository, wiFi) to wiFi
    }

    /** Runs one check from a clean state and returns the state it ends in. */
    private fun UpdateViewModel.check(type: TypeUpdates, link: String): Download {
        sendUpdate(Download.Unknown)
        storedFileName = null
        startCheckUpdate(type, link)
        waitFor("the end of $type") { stateUpdate.value.let { it is Download.Done || it is Download.Error || it is Download.Finished } }
        // The file is offered (storedFileName) just after Finished is published.
        if (stateUpdate.value is Download.Finished) waitFor("the offered file") { storedFileName != null }
        return stateUpdate.value
    }

    /** The bytes behind the offered file's content URI (read as the app reads it, through the descriptor). */
    private fun readUri(vm: UpdateViewModel) =
        FileInputStream(app.contentResolver.openFileDescriptor(vm.storedFileName!!, "r")!!.fileDescriptor).use { it.readBytes() }

    @Test
    fun appUpdateDownloadsVerifiesAndOffersTheApk() {
        val (vm, _) = viewModel()
        val end = vm.check(TypeUpdates.APKOnline, "https://disk.yandex.ru/d/SHARE_ID_PLACEHOLDER")
        assertTrue("$end", end is Download.Finished)
        val apk = File(data, "foglamp.apk").readBytes()
        assertArrayEquals(apk, File((end as Download.Finished).fileName!!).readBytes())
        assertArrayEquals(apk, readUri(vm))

        // A release published as a zip holding the APK: the APK is unpacked and offered, not the archive.
        val zipped = vm.check(TypeUpdates.APKOnline, "https://disk.yandex.ru/d/ApkZipShare")
        assertTrue("$zipped", zipped is Download.Finished && File(zipped.fileName!!).readBytes().contentEquals(apk))
        assertArrayEquals(apk, readUri(vm))
    }

    @Test
    fun aCorruptOrFailedApkDownloadIsNotOffered() {
        val (vm, _) = viewModel()
        server.injectFault("foglamp.apk", UpdateServer.Fault.FlipLastByte)
        var end = vm.check(TypeUpdates.APKOnline, "https://disk.yandex.ru/d/SHARE_ID_PLACEHOLDER")
        // UpdateScreen shows Done and Error alike: the message and the check button, no install.
        assertTrue("$end", end is Download.Done && end.status.contains(app.getString(R.string.updating_file_corrupted)))
        assertNull(vm.storedFileName)

        server.injectFault("foglamp.apk", UpdateServer.Fault.Status(500))
        end = vm.check(TypeUpdates.APKOnline, "https://disk.yandex.ru/d/SHARE_ID_PLACEHOLDER")
        assertTrue("$end", end is Download.Done && end.status.contains("500"))
        assertNull(vm.storedFileName)
    }

    @Test
    fun firmwareIsDownloadedUnpackedAndUploadedToTheLamp() {
        val (vm, wiFi) = viewModel()
        val end = vm.check(TypeUpdates.FirmwareOnline("1.0.0"), "https://disk.yandex.ru/d/ExampleFirmwareShare")
        assertTrue("$end", end is Download.Finished && with(FLFileFirmware) { end.jsonFirmware.toFLFileFirmware() }.validFile)
        val firmware = ZipFile(File(data, "FogLampFirmware.aflf")).use { zip ->
            zip.getInputStream(zip.getEntry("v1.0.1/firmware.bin")).readBytes()
        }
        assertArrayEquals(firmware, readUri(vm))

        // The lamp link: the repository's stream on the address the Wi-Fi search would publish.
        lamp = LampStandIn().start()
        wiFi.listenFogLamp(scope)
        @Suppress("UNCHECKED_CAST")
        val address = WiFiRepository::class.java.getDeclaredField("_stateIPAddress")
            .apply { isAccessible = true }.get(wiFi) as MutableStateFlow<Pair<String, Long>>
        address.value = "127.0.0.1" to System.currentTimeMillis()
        waitFor("the lamp's status") { wiFi.stateFogLamp.value.init }

        vm.installFirmware(vm.storedFileName!!)
        waitFor("the lamp reset") { lamp!!.received.any { it.code == 0x9999L } }
        val upload = lamp!!.lastUpload!!
        assertTrue(upload.ok)
        assertArrayEquals(firmware, upload.image)
        assertEquals(3, lamp!!.packetsReceived)
        assertEquals(Download.Done(app.getString(R.string.updating_firmware_update_ok)), vm.stateUpdate.value)

        // A second install through the same view model (a retry, or a file after an online package) uploads again,
        // once the app has reconnected to the restarted lamp.
        waitFor("the lamp's restart") { lamp!!.clientCount == 0 }
        val restarted = System.currentTimeMillis()
        waitFor("the lamp's status after its restart") { wiFi.stateFogLamp.value.lastUpdate > restarted }
        vm.sendUpdate(Download.Unknown)
        vm.installFirmware(vm.storedFileName!!)
        waitFor("the second upload's end") { lamp!!.received.count { it.code == 0x9999L } == 2 || vm.stateUpdate.value is Download.Error }
        assertEquals(Download.Done(app.getString(R.string.updating_firmware_update_ok)), vm.stateUpdate.value)
        assertEquals(6, lamp!!.packetsReceived)
        assertArrayEquals(firmware, lamp!!.lastUpload!!.image)
    }

    @Test
    fun firmwareNotMadeForTheLampVersionIsNotOffered() {
        val (vm, _) = viewModel()
        // The package supports updating from 1.0.0 only.
        val end = vm.check(TypeUpdates.FirmwareOnline("0.9.0"), "https://disk.yandex.ru/d/ExampleFirmwareShare")
        assertEquals(Download.Error(app.getString(R.string.updating_firmware_allow_update_release)), end)
        assertNull(vm.storedFileName)
    }
}

/**
 * FogLampFirmware reads its one firmware descriptor many times through FileInputStream(FileDescriptor), which on Android
 * leaves the descriptor open but on the JVM closes it: every read of a read-only file gets a fresh descriptor here.
 */
@Implements(ParcelFileDescriptor::class)
class FreshDescriptorShadow : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation
    override fun getFileDescriptor(): FileDescriptor {
        var root = pfd
        while (true) root = ReflectionHelpers.getField<ParcelFileDescriptor?>(root, "mWrapped") ?: break
        val shadow = Shadow.extract<ShadowParcelFileDescriptor>(root)
        val file = ReflectionHelpers.getField<File?>(shadow, "origFile")
        return if (file != null && ReflectionHelpers.getField<Int>(shadow, "origMode") == ParcelFileDescriptor.MODE_READ_ONLY) {
            RandomAccessFile(file, "r").fd
        } else super.getFileDescriptor()
    }
}
