/*
 * Drives the intro screen's login. The screen sets the phone number, login flag and company id,
 * then calls onClickLogin with the device id and app checks. That call posts a form-encoded
 * request on the IO dispatcher and maps the JSON reply to AppEvents. The events go to eventFlow in
 * order, and loadingFlow is true while the request runs. A successful login stores the login info
 * in AppCore's document and may move the base URL. The company-list case lets the screen pick a
 * company and log in again with changeCompanyId.
 */
package norsaria.driver.mobileapp.ui.intro

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import norsaria.driver.mobileapp.R
import norsaria.driver.mobileapp.appmain.AppCore
import norsaria.driver.mobileapp.appmain.AppDevice
import norsaria.driver.mobileapp.event.AppEvent
import norsaria.driver.mobileapp.model.Company
import norsaria.driver.mobileapp.`object`.ObjLoginInfoHttp
import norsaria.driver.mobileapp.protocol_rest.ProtocolHttpRest
import norsaria.driver.mobileapp.tsutility.TsUtil
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * The intro's login: gathers what the login sends, calls the dispatch server and turns its reply
 * into the events the screen handles.
 */
class IntroViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val APP_VERSION = 341
    }

    private val _loadingFlow = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = _loadingFlow
    /**
     * UNLIMITED capacity means send never suspends. Since receiveAsFlow hands each event to one
     * collector only once, an event is not replayed when the screen re-subscribes.
     */
    private val eventChannel = Channel<AppEvent>(Channel.UNLIMITED)
    val eventFlow = eventChannel.receiveAsFlow()

    val versionText = MutableLiveData("")
    var mobileNum = ""
        private set
    var loginFlag = 0
        private set
    var companyId = 0
        private set
    private var encodedPhoneNum = ""

    /**
     * Without an AppCore the getter gives AppDevice's default and the setter does nothing.
     */
    var baseUrl: String
        get() = AppCore.getInstance()?.baseUrl ?: AppDevice.DEFAULT_BASE_URL
        set(value) { AppCore.getInstance()?.baseUrl = value }

    fun mainContext(): CoroutineContext = Dispatchers.Main

    fun setVersionText(text: String) { versionText.value = text }

    fun changeMobileNum(num: String?) { mobileNum = num ?: "" }

    fun phoneNumEncode(num: String) {
        // Only this encoded form is sent: until this is called, the body carries an empty phone
        // value. NO_WRAP keeps long numbers from gaining line breaks.
        encodedPhoneNum = Base64.encodeToString(num.toByteArray(), Base64.NO_WRAP)
    }

    fun changeLoginFlag(flag: Int) { loginFlag = flag }

    fun changeCompanyId(id: Int) { companyId = id }

    fun onClickLogin(uuid: UUID, hash: String, sign: String) {
        val appCore = AppCore.getInstance() ?: return
        // Keys are sent as written and only values are URL-encoded, so Base64's '+', '/' and '='
        // become %2B, %2F and %3D. With defaults the tail reads
        // "login_flag=0&company_id=0&app_version=341".
        val body = listOf(
            "app_key" to appCore.appKey, "device_id" to uuid.toString(), "app_hash" to hash, "app_sign" to sign,
            "phone" to encodedPhoneNum, "login_flag" to loginFlag.toString(), "company_id" to companyId.toString(),
            "app_version" to APP_VERSION.toString()
        ).joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }

        viewModelScope.launch(Dispatchers.IO) {
            _loadingFlow.value = true
            // Any failure in the request or in reading the reply, such as a missing login_info,
            // becomes one connection-error box that leaves the screen open.
            val events = try {
                loginEvents(appCore, appCore.requestJson(ProtocolHttpRest.HTTP.LOGIN, body, null))
            } catch (e: Exception) {
                listOf(messageBox(getString(R.string.alert), getString(R.string.error_server_connect), false))
            }
            // The loading flag drops before the events are sent, so a screen that opens a dialog
            // or a new screen on an event does so with the loading view already hidden.
            _loadingFlow.value = false
            events.forEach { eventChannel.send(it) }
        }
    }

    private fun loginEvents(appCore: AppCore, reply: JSONObject): List<AppEvent> {
        val message = reply.optString("msg")
        // optInt gives 0 for a missing or non-numeric result, so such a reply takes the 0 branch
        // and shows msg with a finishing message box.
        return when (val result = reply.optInt("result")) {
            1 -> {
                val loginInfo = ObjLoginInfoHttp()
                TsUtil.fillFields(loginInfo, reply.getJSONObject("login_info"))
                appCore.appDoc.mLoginInfoHttp = loginInfo
                val newBaseUrl = reply.optString("base_url")
                val events = mutableListOf<AppEvent>()
                // The URL changes only when the reply names a different non-empty one. Event 1018
                // then comes before 1009, so the screen sees the move before the success event.
                if (newBaseUrl.isNotEmpty() && newBaseUrl != baseUrl) {
                    baseUrl = newBaseUrl
                    events += AppEvent.Event(1018)
                }
                // This builds a new list rather than adding to events, and that list is the
                // branch's value.
                events + AppEvent.Event(1009)
            }
            // The title falls back to the alert string when msg_head is absent, and the true flag
            // makes the box finish the screen.
            0 -> listOf(messageBox(reply.optString("msg_head", getString(R.string.alert)), message, true))
            1000 -> listOf(AppEvent.Event(1000, reply.optString("update_url"), message))
            1004 -> {
                val companies = reply.getJSONArray("companies")
                // Each entry must hold company_id and company_name. One bad entry throws, and the
                // catch in onClickLogin turns the whole reply into the connection-error box.
                listOf(AppEvent.EventList(1004, (0 until companies.length()).map {
                    val company = companies.getJSONObject(it)
                    Company.CompanyItem(company.getInt("company_id"), company.getString("company_name"))
                }))
            }
            1020 -> listOf(AppEvent.GoSafeActivity(reply.optInt("driver_key"), message))
            1030 -> listOf(AppEvent.StartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(reply.optString("start_url"))), false))
            else -> listOf(AppEvent.Event(result, "", message))
        }
    }

    private fun messageBox(title: String, content: String, isFinish: Boolean) =
        AppEvent.createMessageBox(title, content, null, getString(R.string.ok), null, isFinish)

    private fun getString(id: Int): String = getApplication<Application>().getString(id)
}
