/*
 * Lists the requests a view model can send to its screen: start another screen, report a numbered
 * event or list, open the safe screen, or show a message box. Because the class is sealed, a when
 * over it can cover every case without an else branch.
 */
package norsaria.driver.mobileapp.event

import android.content.Intent
import norsaria.driver.mobileapp.custom.CustomDialogListener

/**
 * What the view models ask their screen to do.
 */
sealed class AppEvent {
    data class StartActivity(val intent: Intent, val isFinish: Boolean) : AppEvent()
    data class Event(val num: Int, val retMsg: String = "", val message: String = "") : AppEvent()
    data class EventList(val num: Int, val list: List<Any>) : AppEvent()
    data class GoSafeActivity(val driverId: Int, val message: String) : AppEvent()
    data class createMessageBox(
        val title: String,
        val content: String,
        val cancel: String?,
        val ok: String,
        val event: CustomDialogListener?,
        val isFinish: Boolean
    ) : AppEvent()
}
