/*
 * Defines a navigation screen that reads fog lamp and Ecarx state from a Hilt-provided view model
 * as lifecycle-aware Compose state, and lays out a full-size, vertically scrollable column with a
 * nested column inside it. Labels for the MAC, serial number and version entries come from string
 * resources and are kept as FogItem values in remembered state. The screen is Parcelable so it can
 * be saved and restored, and its only persisted field is the screen key, written by writeToParcel
 * and read back by CREATOR.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogItem
import aab.ru.foglamp.models.FogItemKey
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.viewmodels.MainScreenViewModel
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey

class TempScreen (
    override val screenKey: ScreenKey = generateScreenKey()
) : Screen, Parcelable {

	@Composable
	override fun Content(modifier: Modifier) {

		val model: MainScreenViewModel = hiltViewModel()
		val theme: IUITheme = LocalAppTheme.current

		val fogLampState by model.stateFogLamp.collectAsStateWithLifecycle()
		// remember captures only the first collected value, so the assignment below copies the
		// latest state in on every recomposition.
		val fogLamp = remember { mutableStateOf<FogLamp?>(fogLampState) }

		// stringResource is composable, so the labels are resolved on each composition, but only
		// the first resulting list is kept by the remember below.
		val items = mapOf(
			FogItemKey.MAC to R.string.settings_mac,
			FogItemKey.SerialNumber to R.string.settings_serialnumber,
			FogItemKey.Version to R.string.settings_version,
		).map { Pair(it.key, it.value) }.map {
			FogItem(it.first, stringResource(id = it.second))
		}
		val listInfo = remember { mutableStateOf(items) }

		fogLamp.value = fogLampState
		// Items are passed through unchanged.
		listInfo.value = listInfo.value.map { item ->
			fogLamp.value
			item.fogItemKey
			item
		}

		val ecarxState by model.stateEcarx.collectAsStateWithLifecycle()
		// As with the fog lamp, remember holds the first value and the next line keeps it current.
		val ecarx = remember { mutableStateOf<Ecarx?>(ecarxState) }

		ecarx.value = ecarxState

		// Keyed by Boolean so an on/off flag can look up its colour directly.
		val stateColors = mapOf(
			true to theme.fogOnColor,
			false to theme.actionBarDefaultSubtitle
		)

		// The outer column gets its own remembered scroll position; the inner one sizes to its
		// content and aligns children to the start.
		Column(
			modifier = Modifier
				.fillMaxSize()
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			Column(
				modifier = Modifier
					.wrapContentHeight(),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
			}
		}
	}

	override fun describeContents(): Int { return 0 }

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// createFromParcel must read exactly this one value back.
		dest.writeParcelable(screenKey, flags)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<TempScreen> {
			override fun createFromParcel(parcel: Parcel): TempScreen = TempScreen(
				screenKey = parcel.readParcelable<ScreenKey>(TempScreen::class.java.classLoader)!!
			)

			override fun newArray(size: Int): Array<TempScreen?> = arrayOfNulls(size)
		}
	}

}
