/*
 * Runs the app's startup screen. It resets the AppCore singleton, records a calling package that
 * is not on the fixed list, applies the stored skin and starts collecting the view model's event
 * flow. It then walks a fixed chain of checks: permission type, battery optimization, phone
 * number, background location, term agreement, app key, and finally login. Dialogs, permission
 * results and activity results each re-enter the chain at the step they interrupted. The view
 * model's answers come back as AppEvent values, and handleEvent turns them into screens, dialogs,
 * the update flow or the move to MainActivity. The isWhiteListing and isRequest* fields carry
 * state between these re-entries.
 */
package norsaria.driver.mobileapp.ui.intro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.firebase.FirebaseApp
import com.kakao.util.maps.helper.Utility as KakaoUtility
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import norsaria.driver.mobileapp.R
import norsaria.driver.mobileapp.appmain.AppCore
import norsaria.driver.mobileapp.custom.CustomDialogListener
import norsaria.driver.mobileapp.databinding.ActivityIntroBinding
import norsaria.driver.mobileapp.event.AppEvent
import norsaria.driver.mobileapp.manager.UpdateManager
import norsaria.driver.mobileapp.model.Company
import norsaria.driver.mobileapp.tsutility.ThemeUtil
import norsaria.driver.mobileapp.tsutility.TsUtil
import norsaria.driver.mobileapp.tsutility.Utility
import norsaria.driver.mobileapp.ui.IntroLoadAppKeyActivity
import norsaria.driver.mobileapp.ui.PermissionCheckActivity
import norsaria.driver.mobileapp.ui.PhonenumInputActivity
import norsaria.driver.mobileapp.ui.SafetyAndHealthActivity
import norsaria.driver.mobileapp.ui.TermActivity
import norsaria.driver.mobileapp.ui.adapter.DlgCompanyAdapter
import norsaria.driver.mobileapp.ui.main.MainActivity
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Hilt entry point for the startup activity; appCore and the dialog helpers used throughout come
 * from the generated base class.
 */
@AndroidEntryPoint
class Intro : Hilt_Intro() {

    /**
     * Request codes that route results: 1 comes back through onActivityResult, while 2 and 300
     * come back through onRequestPermissionsResult.
     */
    companion object {
        const val RESULT_REQ_BATTERY_WHITE_LIST = 1
        const val RESULT_REQ_BACKGROUND_LOCATION = 2
        const val RESULT_REQ_PHONE_NUMBERS = 300
    }

    /**
     * The first access calls setContentView, so it must not be touched before super.onCreate;
     * onCreate first reads it when it assigns lifecycleOwner.
     */
    private val binding: ActivityIntroBinding by lazy { DataBindingUtil.setContentView(this, R.layout.activity_intro) }
    private val prefs: SharedPreferences by lazy { getSharedPreferences("PrefData", MODE_PRIVATE) }
    /**
     * One editor is shared for the activity's life; apply writes it asynchronously.
     */
    private val editor: SharedPreferences.Editor by lazy { prefs.edit() }
    private val introViewModel by viewModels<IntroViewModel>()
    /**
     * login falls back to TsUtil.getDeviceUUID whenever this is null.
     */
    private var deviceUUID: UUID? = null
    /**
     * Starts true and is re-read from PowerManager in the battery check and its result;
     * checkLocatePermission turns it into bit 2 of the login flag.
     */
    private var isWhiteListing = true
    /**
     * Set only once a permission result arrives, so later passes stop requesting again and
     * continue even after a denial.
     */
    private var isRequestBackgroundPermission: Boolean = false
    private var isRequestPhonePermission: Boolean = false
    /**
     * Matched by exact equality against the referrer host in onCreate; any caller not listed here
     * is stored as the external package name.
     */
    private val appWhiteList = arrayOf(
        "gogorun.norsaria.driver.mobileapp", "kr.co.kicc.ecm","kr.co.nicevan.apppos",
        "kr.co.kisvan.mobile.konpay", "com.kismobile", "com.bizonepay.koces",
        "com.bizonepay.kovan", "com.mcpay.icpayon", "com.mtouch.ksr03",
        "com.firstdata.finpay", "com.locnall.KimGiSa", "com.skt.tmap.ku",
        "net.daum.android.map", "com.nhnkcp.mobilePay", "com.koces.androidpos",
        "com.smartro.secapps.freepay", "com.NICEPAY"
    )

    /**
     * Folds a null appCore, a set exit flag and a null appDoc into true by throwing and catching,
     * so onCreate can stop with a single check.
     */
    private fun isAppUnavailable(): Boolean {
        // AppCore 사용이 불가한 상태(어플종료 상태)
        try {
            if(null == appCore) throw Exception("AppCore is Null")
            if(appCore.isAppExit) return true
            if(null == appCore.appDoc) throw Exception("AppDoc is Null")
            return false
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * An empty key opens IntroLoadAppKeyActivity and closes this screen; any other key goes
     * straight to login.
     */
    private fun checkAppKey() {
        val appKey = appCore.appKey
        if(appKey.isEmpty()) {
            openActivity(IntroLoadAppKeyActivity())
        } else {
            login()
        }
    }

    /**
     * Calls back at most once. The stored opt-out, an exempt app, a dismissed dialog or an
     * exception each run callback, but the OK path leaves it to onActivityResult, which continues
     * with loadPhoneNumber itself. Cancel stores 1 through the device, so later starts skip the
     * dialog at the opt-out check.
     */
    private fun checkBatteryOptimization(callback: () -> Unit) {
        try {
            isWhiteListing = true
            // A stored opt-out calls back right away and skips the power manager check below.
            if(0 < appCore.appDoc.mIsWhiteListGone) { callback(); return }
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            isWhiteListing = powerManager.isIgnoringBatteryOptimizations(packageName)
            if(!isWhiteListing) {
                showMessageBox(
                    getString(R.string.dlg_title_battery),
                    getString(R.string.text_msg_battery),
                    getString(R.string.ok), object : CustomDialogListener {
                        override fun onCancelClickListener() {
                            if(null != appCore) {
                                appCore.appDoc.mIsWhiteListGone = 1
                                appCore.device.writeWhiteListGone(appCore.appDoc.mIsWhiteListGone)
                            }
                            callback()
                        }
                        override fun onCenterClickListener() {}
                        override fun onOkClickListener() {
                            val intent = Intent()
                            // Opens the system prompt for this package only; the answer is read
                            // again in onActivityResult under request code 1.
                            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            intent.data = Uri.parse("package:" + packageName)
                            startActivityForResult(intent, RESULT_REQ_BATTERY_WHITE_LIST)
                        }
                    }
                )
            } else {
                callback()
            }
        } catch (e: Exception) {
            callback()
        }
    }

    /**
     * Without a stored agreement, TermActivity replaces this screen; otherwise the chain continues
     * to the app key.
     */
    private fun checkTermAgree() {
        val isAgree = appCore.device.readMemberTermAgree()
        if(!isAgree) openActivity(TermActivity())
        else checkAppKey()
    }

    /**
     * Posts the dialog on the view model's main context, with no center button and no custom view.
     */
    private fun showMessage(title: String, content: String, cancel: String?, ok: String, event: CustomDialogListener?) {
        lifecycleScope.launch(introViewModel.mainContext()) {
            showAlertDialog(title, content, cancel, null, ok, event, null, false)
        }
    }

    /**
     * Only the class of the passed instance is used to build the intent; this screen then
     * finishes.
     */
    private fun openActivity(activity: Activity) {
        startActivity(Intent(this, activity.javaClass))
        finish()
    }

    /**
     * The clearing flags make MainActivity the only activity in a new task, so Back cannot return
     * to the intro.
     */
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivityWithFadeInOut(intent)
        finish()
    }

    /**
     * Dispatches on the event subtype. Numbered events map 99 to exit, 1000 to update, 1003 to the
     * phone permission (only while unanswered), 1009 to the main screen, 1010 to phone input and
     * 1018 to saving the URL. List event 1004 opens the company picker, and any other number is
     * ignored.
     */
    private fun handleEvent(event: AppEvent) {
        if(event is AppEvent.StartActivity) {
            startActivity(event.intent)
            if(event.isFinish) releaseAndFinish()
        }
        else if(event is AppEvent.Event) {
            when(event.num) {
                99 -> { // 앱 종료
                    releaseAndFinish()
                }
                1000 -> { // 앱 업데이트 체크
                    updateApp(event.retMsg, event.message)
                }
                1003 -> {
                    if(!isRequestPhonePermission) requestPhonePermission()
                }
                1009 -> {
                    goNextScreen()
                }
                1010 -> {
                    openActivity(PhonenumInputActivity())
                }
                1018 -> {
                    // Saves the view model's current base URL under "norsaria_url_address".
                    editor.putString("norsaria_url_address", introViewModel.baseUrl).apply()
                }
            }
        }
        else if(event is AppEvent.EventList) {
            if(event.num == 1004) {
                val list = event.list as List<Company.CompanyItem>
                showCompanyDialog(list)
            }
        }
        else if(event is AppEvent.GoSafeActivity) {
            // An empty message opens the safety screen at once; otherwise it opens only after the
            // alert's OK, each time with the driver id as an extra.
            if(event.message.isEmpty()) {
                val intent = Intent(this, SafetyAndHealthActivity::class.java)
                intent.putExtra(getString(R.string.key_user_id), event.driverId)
                startActivity(intent)
                finish()
            } else {
                showMessage(getString(R.string.alert), event.message, null, getString(R.string.ok), object : CustomDialogListener {
                    override fun onCancelClickListener() {}
                    override fun onCenterClickListener() {}
                    override fun onOkClickListener() {
                        val intent = Intent(this@Intro, SafetyAndHealthActivity::class.java)
                        intent.putExtra(getString(R.string.key_user_id), event.driverId)
                        startActivity(intent)
                        finish()
                    }
                })
            }
        }
        else if(event is AppEvent.createMessageBox) {
            // When isFinish is set, the event's own listener is replaced by one that ends the app
            // on OK.
            showMessage(event.title, event.content, event.cancel, event.ok, if(event.isFinish) object : CustomDialogListener {
                override fun onOkClickListener() { releaseAndFinish() }
                override fun onCancelClickListener() {}
                override fun onCenterClickListener() {}
            } else event.event)
        }
    }

    /**
     * The singleton is released before finishing, so the next launch starts from a new AppCore.
     */
    private fun releaseAndFinish() {
        if(null != appCore) {
            appCore.clearActivity()
            AppCore.releaseInstance()
        }
        finish()
    }

    /**
     * A stored value of 1 passes. Otherwise a true intent extra passes this run without storing
     * anything. For example, with the stored value 0 and the extra false, PermissionCheckActivity
     * opens and false is returned, so onCreate skips the rest of the chain.
     */
    private fun checkPermissionType(): Boolean {
        // 권한 체크 여부값 가져오기 (0:미체크 1:체크됨)
        val isPass = 1 == prefs.getInt(getString(R.string.key_permission_type), 0)
        if(!isPass) {
            val flag = intent.getBooleanExtra(getString(R.string.key_is_permission), false)
            if(!flag) {
                openPermissionCheck()
            } else {
                return true
            }
        }
        return isPass
    }

    private fun openPermissionCheck() {
        startActivityWithFadeInOut(Intent(this, PermissionCheckActivity::class.java))
        finish()
    }

    /**
     * Re-entered from the phone permission result, the rationale dialog's close and the battery
     * result, so the device number is read again on every pass.
     */
    private fun loadPhoneNumber() {
        val phoneNum = TsUtil.getDevicePhoneNumber(this)
        introViewModel.changeMobileNum(phoneNum)
        // READ_PHONE_NUMBERS is checked only above API 29, until a result for it arrives. Below
        // that, or once it was answered, the number read above is used as is.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !isRequestPhonePermission &&
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)) {
            requestPhonePermission()
        } else {
            // An empty device number falls back to the stored "phoneNum", or to an empty string.
            if(introViewModel.mobileNum.isEmpty()) {
                introViewModel.changeMobileNum(prefs.getString("phoneNum", "") ?: "")
            }
            checkLocatePermission()
        }
    }

    /**
     * Builds the login flag bits: 1 for an emulator, 2 for battery exemption and 4 for missing
     * background location on API 29 and up. For example, a real device that is exempt but denied
     * background location gets 0, then 2, then 6.
     */
    fun checkLocatePermission() {
        introViewModel.phoneNumEncode(introViewModel.mobileNum)
        introViewModel.changeLoginFlag(if (TsUtil.isEmulator()) 1 else 0)
        introViewModel.changeLoginFlag(introViewModel.loginFlag or
                (if (isWhiteListing)
                    2
                else 0))

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                introViewModel.changeLoginFlag(introViewModel.loginFlag or 4)
                // The request is made only once; after its result the flag keeps bit 4 and the
                // chain still moves on to the terms.
                if(!isRequestBackgroundPermission) {
                    requestBackgroundLocation()
                    return
                }
            }
        }
        checkTermAgree()
    }

    // 수명주기가 STARTED 상태일 때 block 실행
    private fun LifecycleOwner.launchOn(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(context) {
            repeatOnLifecycle(Lifecycle.State.STARTED, block)
        }
    }

    /**
     * When a rationale is due, the dialog names the system's always-allow label on API above 29,
     * an empty string if reading it throws, and a fixed label on API 29. Close re-runs
     * checkLocatePermission, and OK asks with request code 2.
     */
    private fun requestBackgroundLocation() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            val option = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                try {
                    packageManager.backgroundPermissionOptionLabel
                } catch (e: Exception) { "" }
            } else "항상허용"

            val title = getString(R.string.permission_check_04)
            val content = String.format(getString(R.string.permission_alert_background_locate),
                option) + getString(R.string.permission_check_04_01)
            showMessageBox(
                title, content, getString(R.string.close), getString(R.string.ok), object : CustomDialogListener {
                    override fun onCancelClickListener() {
                        checkLocatePermission()
                    }

                    override fun onCenterClickListener() {}
                    override fun onOkClickListener() {
                        ActivityCompat.requestPermissions(this@Intro,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), RESULT_REQ_BACKGROUND_LOCATION)
                    }
                }
            )
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), RESULT_REQ_BACKGROUND_LOCATION)
        }
    }

    /**
     * Sends the package hash and signature values with the device UUID to the view model; the
     * outcome returns later as events through eventFlow.
     */
    private fun login() {
        val appHashCode = Utility.appPackageHashCheck(this)
        val appSignatureCode = Utility.appPackageSignCheck(this)
        introViewModel.onClickLogin(deviceUUID ?: TsUtil.getDeviceUUID(this), appHashCode, appSignatureCode)
    }

    /**
     * Mirrors requestBackgroundLocation: the rationale dialog's close goes back to
     * loadPhoneNumber, and OK asks with request code 300.
     */
    private fun requestPhonePermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_NUMBERS)) {
            val title = getString(R.string.alert)
            val content = getString(R.string.permission_alert_phone_number)
            showMessageBox(
                title, content, getString(R.string.close), getString(R.string.ok), object : CustomDialogListener {
                    override fun onCancelClickListener() {
                        loadPhoneNumber()
                    }

                    override fun onCenterClickListener() {}
                    override fun onOkClickListener() {
                        ActivityCompat.requestPermissions(this@Intro,
                            arrayOf(Manifest.permission.READ_PHONE_NUMBERS), RESULT_REQ_PHONE_NUMBERS)
                    }
                }
            )
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_NUMBERS), RESULT_REQ_PHONE_NUMBERS)
        }
    }

    /**
     * Empties the four order pools and resets the event time to 0 before the main screen opens.
     */
    private fun clearOrderPools() {
        appCore.appDoc.mDelayOrderPool.clear()
        appCore.appDoc.mAutoAssignOrderPool.clear()
        appCore.appDoc.mRecvOrderPool.clear()
        appCore.appDoc.mCompanyBaechaOrders.clear()
        appCore.eventDateTime = 0
    }

    /**
     * OK on the picker ends the app. Tapping an item closes the dialog and uses the adapter's item
     * id as the company id. An id of -1 shows a failure message but still calls login without
     * changing the company.
     */
    private fun showCompanyDialog(list: List<Company.CompanyItem>) {
        val title = getString(R.string.select_user_company)
        val listLayout = LayoutInflater.from(this).inflate(R.layout.layout_listview, null)
        val lvwItem = listLayout.findViewById<ListView>(R.id.lvw_item)
        val adapter = DlgCompanyAdapter(this, list)
        lvwItem.adapter = adapter
        val dlg = createMessageBox(title, "", object : CustomDialogListener {
            override fun onCancelClickListener() {}
            override fun onCenterClickListener() {}
            override fun onOkClickListener() {
                releaseAndFinish()
            }
        }, listLayout)
        lvwItem.setOnItemClickListener { _, _, _, id ->
            appCore.removeCustomDialog(this, dlg)
            val idx = id.toInt()
            if(-1 != idx) {
                introViewModel.changeCompanyId(idx)
                login()
            } else {
                showMessageBox(getString(R.string.failed_sel_item))
                login()
            }
        }
        dlg.show()
    }

    private fun showAlertDialog(title: String, content: String, cancel: String?, center: String?,
                                ok: String, event: CustomDialogListener?, view: View?, isCopy: Boolean) {
        // Skipped while finishing, so no dialog is attached to a closing activity.
        if(!isFinishing) appCore?.onOpenAlert(this, title, content, cancel, center, ok, event, view, isCopy)
    }

    /**
     * Builds UpdateManager on the main context and hands it a Handler bound to the main looper,
     * with no overridden methods.
     */
    private fun updateApp(url: String, message: String) {
        lifecycleScope.launch(introViewModel.mainContext()) {
            // Update 모듈에서 이벤트를 발생시키기 위한 UI LOOPER 생성
            val looper = Looper.getMainLooper()
            // Event Callback 선언
            val listener = object : Handler(looper) {}
            UpdateManager(this@Intro, url, message, listener)
        }
    }

    /**
     * Order pools are cleared first, so the main screen starts with empty queues.
     */
    private fun goNextScreen() {
        clearOrderPools() // Order Queue 초기화
        // MainActivity starts 1200 ms later, and the task runs on the Timer's own thread, which
        // ends after it.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                startMainActivity()
                timer.cancel()
            }
        }, 1200)
    }

    /**
     * The version string is a fixed literal formatted into the view model's text; the activity is
     * also registered with appCore.
     */
    private fun initView() {
        val appVersion = "1.79.1"
        introViewModel.setVersionText(String.format(getString(R.string.text_app_version), appVersion))
        appCore.setAppActivity(this)
    }

    /**
     * Back ends the whole app through releaseAndFinish instead of only closing this screen.
     */
    override fun onBackPressed() {
        releaseAndFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any previous AppCore instance is released before super.onCreate runs.
        if(null != AppCore.getInstance()) AppCore.releaseInstance()
        super.onCreate(savedInstanceState)

        FirebaseApp.initializeApp(this)

        // This first access to binding inflates the layout, so it must follow super.onCreate.
        binding.lifecycleOwner = this
        binding.vm = introViewModel

        // An unusable core ends the app before any other setup runs.
        if(isAppUnavailable()) { releaseAndFinish(); return }

        KakaoUtility.getKeyHash(this).let { Log.e("sncboxlog", it); } // android hash key to kakao sdk

        // For an app referrer the host is the caller's package name; a missing referrer gives null
        // and skips the check.
        val calledPackageName = referrer?.host
        if(!calledPackageName.isNullOrEmpty()) {
            // 화이트리스트에 없는 호출 앱의 패키지명 저장
            val isWhite = calledPackageName.let {
                appWhiteList.any { item -> item == it }
            }
            if(!isWhite) {
                appCore.appDoc.mExternalPackageName = calledPackageName
            }
        }

        ThemeUtil.applyTheme(appCore.appDoc.mSkin)

        // 로딩 정보 이벤트 수집기
        this.launchOn(introViewModel.mainContext()) {
            // Collects the loading flow with an empty body, so its values are ignored here.
            introViewModel.loadingFlow.collect { }
        }

        // 이벤트 수집기
        this.launchOn(introViewModel.mainContext()) {
            // Every view model event is handled while the activity is at least STARTED.
            introViewModel.eventFlow.collect { handleEvent(it) }
        }

        initView() // 뷰 설정

        // 권한 타입 체크
        if(checkPermissionType()) {
            // The chain begins only when the permission type passes; the battery check then leads
            // into the phone number step.
            checkBatteryOptimization {
                loadPhoneNumber() // 로그인할때 서버에 보내는 전화번호를 가져올때 사용
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // In both branches the answered flag is set before re-entry, so the re-entered step does
        // not request again; a denial only shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            RESULT_REQ_BACKGROUND_LOCATION -> {
                isRequestBackgroundPermission = true
                if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    appCore.showToast(getString(R.string.permission_error_background_locate))
                }
                checkLocatePermission()
            }
            RESULT_REQ_PHONE_NUMBERS -> {
                // Marks the request as answered, so a denial goes on with the number at hand.
                isRequestPhonePermission = true
                if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)) {
                    appCore.showToast(getString(R.string.permission_error_phone_number))
                }
                loadPhoneNumber()
            }
        }
    }

    /**
     * Reads the exemption again after the system prompt. If it is still missing, a notice is shown
     * and OK continues; otherwise the chain continues at loadPhoneNumber straight away.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(RESULT_REQ_BATTERY_WHITE_LIST == requestCode) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            isWhiteListing = powerManager.isIgnoringBatteryOptimizations(packageName)
            if(!isWhiteListing) {
                showMessageBox(
                    getString(R.string.dlg_title_battery),
                    getString(R.string.text_msg_battery_uncheck),
                    object : CustomDialogListener {
                        override fun onCancelClickListener() {}
                        override fun onCenterClickListener() {}
                        override fun onOkClickListener() {
                            loadPhoneNumber()
                        }
                    }
                )
            } else {
                loadPhoneNumber()
            }
        }
    }
}
