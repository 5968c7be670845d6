package aab.ru.foglamp.hilt.modules

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention

/**
 * Qualifier for the main ktor HttpClient provided by Dagger.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MainHttpClient
