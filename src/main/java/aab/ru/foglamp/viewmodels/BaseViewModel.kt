/*
 * Gives every view model built on it typed access to the Application as context.
 */
package aab.ru.foglamp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
open class BaseViewModel @Inject constructor(application: Application) : AndroidViewModel(application) {
    val context: Application get() = getApplication()
}
