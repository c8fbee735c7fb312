/*
 * Main screen of a logged-in driver. On creation it registers itself with AppCore as both the
 * current and the main activity, starts location updates and connects the sync socket. After that
 * it handles two AppCore notifications: a request to ask the user about reconnecting, and a server
 * shutdown, which ends the app state and closes the screen.
 */
package norsaria.driver.mobileapp.ui.main

import android.os.Bundle
import norsaria.driver.mobileapp.R
import norsaria.driver.mobileapp.appmain.AppCore
import norsaria.driver.mobileapp.custom.CustomDialogListener
import norsaria.driver.mobileapp.event.IAppNotify
import norsaria.driver.mobileapp.protocol_sync.ProtocolSyncDriverApp
import norsaria.driver.mobileapp.ui.base.BaseActivity

/**
 * The main screen: it starts location updates and the sync server link, and answers the link's
 * requests to reconnect and to shut down. Its order screens are not part of this program.
 */
class MainActivity : BaseActivity() {
    enum class SCREEN_MODE { ORDER_RUN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appCore.setAppActivity(this)
        appCore.setAppMainActivity(this)
        appCore.locationService.start(this)
        // Connects only when restartSocketServer reports true; otherwise this screen starts no
        // connection of its own.
        if (appCore.restartSocketServer()) appCore.syncServer.connectServer(false)
    }

    override fun onAppNotify(_event_type: IAppNotify.APP_NOTIFY, _obj: Any?) {
        when (_event_type) {
            IAppNotify.APP_NOTIFY.SYNC_SOCKET_USER_RECONNECT -> showMessageBox(
                getString(R.string.alert), getString(R.string.text_msg_reconnect), getString(R.string.close), getString(R.string.ok),
                object : CustomDialogListener {
                    override fun onCancelClickListener() {}
                    override fun onCenterClickListener() {}
                    // Close does nothing, so the user stays disconnected until another reconnect
                    // prompt or path. The safe call skips the reconnect when there is no sync
                    // server.
                    override fun onOkClickListener() { appCore.syncServer?.reconnectSocketUser() }
                })
            IAppNotify.APP_NOTIFY.SYNC_SOCKET_SHUT_DOWN -> {
                val packet = _obj as? ProtocolSyncDriverApp.PK_SHUTDOWN
                // The packet's head and body are used only when present and non-empty. A missing
                // packet, or an object of another type, gives the default alert title and shutdown
                // text.
                val title = packet?.m_msg_head.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.alert)
                val content = packet?.m_msg_body.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.text_msg_shut_down)
                showMessageBox(title, content, object : CustomDialogListener {
                    override fun onCancelClickListener() { exitApp() }
                    override fun onCenterClickListener() {}
                    override fun onOkClickListener() { exitApp() }
                })
            }
            else -> {}
        }
    }

    /**
     * clearActivity runs while the AppCore instance still exists, since releaseInstance drops it.
     * The next screen to start will build a new one.
     */
    private fun exitApp() {
        appCore.clearActivity()
        AppCore.releaseInstance()
        finish()
    }
}
