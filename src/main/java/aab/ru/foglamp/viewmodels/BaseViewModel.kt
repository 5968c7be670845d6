package aab.ru.foglamp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import javax.inject.Inject

open class BaseViewModel @Inject constructor(application: Application) : AndroidViewModel(application) {
    /**
     * Application context outlives the ViewModel, so receivers on it need explicit unregistering.
     */
    val context: Application get() = getApplication()
}
