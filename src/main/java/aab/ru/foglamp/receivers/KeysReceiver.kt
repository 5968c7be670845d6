/*
 * Turns head-unit key broadcasts into a cold Flow of EcarxKeyInfo. Collecting the flow registers a
 * receiver, mapped key actions are pushed into the flow, and ending collection unregisters the
 * receiver. Each collector gets its own registration.
 */
package aab.ru.foglamp.receivers

import aab.ru.foglamp.utils.logE

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@SuppressLint("UnspecifiedRegisterReceiverFlag")
@OptIn(ExperimentalCoroutinesApi::class)
fun onBroadcastKeysReceiver(context: Context): Flow<EcarxKeyInfo> {

    return callbackFlow {

        val keysReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts without an action are ignored.
                val action = intent?.action ?: return

                // Only the ISRC, RSRC and AVM open/close actions map to a button; the DOWN/UP,
                // voice, media and screen actions that the filter also accepts are dropped here.
                val actionParamEnum = when (action) {
                    "ecarx.intent.action.ECARX_KEY_RSRC_EVENT" -> EcarxKeyInfo.Companion.SteeringWheelButtons.RSRC
                    "ecarx.intent.action.ECARX_KEY_ISRC_EVENT" -> EcarxKeyInfo.Companion.SteeringWheelButtons.ISRC
                    "com.ecarx.action.avm.openclose" -> EcarxKeyInfo.Companion.SteeringWheelButtons.STAR
                    else -> return
                }

                // trySend does not suspend, so if the flow buffer is full the event is lost
                // instead of blocking the broadcast callback; the action field stays empty.
                trySend(
                    EcarxKeyInfo(actionParam = actionParamEnum)
                )

            }

        }

        val filter = IntentFilter()
        filter.addCategory(Intent.CATEGORY_DEFAULT)

        filter.apply {
            listOf(
                "ecarx.intent.action.ECARX_KEY_ISRC_EVENT",
                "ecarx.intent.action.ECARX_KEY_ISRC_EVENT_DOWN",
                "ecarx.intent.action.ECARX_KEY_ISRC_EVENT_UP",
                "ecarx.intent.action.ECARX_KEY_RSRC_EVENT",
                "ecarx.intent.action.ECARX_KEY_RSRC_EVENT_DOWN",
                "ecarx.intent.action.ECARX_KEY_RSRC_EVENT_UP",
                "ecarx.intent.action.vr_pressed", //Нажатие vr
                "ecarx.intent.action.vr_released", //Отпускание vr
                "android.intent.action.IEDIA_BUTTON",
                Intent.ACTION_MEDIA_BUTTON,
                "com.ecarx.action.avm.openclose",
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON,
            )
                .forEach { action -> addAction(action) }
        }
        // The maximum priority puts this receiver first for ordered broadcasts.
        filter.priority = Int.MAX_VALUE

        // Exported so that broadcasts sent by other apps are delivered.
        ContextCompat.registerReceiver(
            /* context = */ context,
            /* receiver = */ keysReceiver,
            /* filter = */ filter,
            /* flags = */ ContextCompat.RECEIVER_EXPORTED
        )

        awaitClose {
            logE(this@callbackFlow, "awaitClose onBroadcastKeysReceiver")
            // Errors from unregistering, such as a receiver that was already removed, are
            // swallowed so that closing the flow cannot throw.
            try {
                context.unregisterReceiver(keysReceiver)
            } catch (_: Exception) {
            }
        }

    }

}
