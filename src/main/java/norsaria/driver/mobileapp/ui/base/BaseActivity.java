/*
 * Every screen extends this class. It makes sure the shared AppCore exists, applies the saved
 * skin, and routes message boxes through AppCore's alert builder. Each showMessageBox overload
 * fills in one more default (alert title, OK label, no cancel) and passes down to the
 * five-argument form, which does the showing. The loading dialog belongs to one screen and is
 * built on first use.
 */
package norsaria.driver.mobileapp.ui.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.custom.CustomDialogListener;
import norsaria.driver.mobileapp.event.IAppNotify;
import norsaria.driver.mobileapp.tsutility.ThemeUtil;

/** Base of every screen: the AppCore, the app's message boxes and the loading view. */
public class BaseActivity extends AppCompatActivity implements IAppNotify {
    public AppCore appCore;
    private Dialog m_loading_dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The first screen to start creates AppCore from the application context, and later
        // screens reuse it. After releaseInstance, the next screen builds a fresh one.
        if (AppCore.getInstance() == null) AppCore.createInstance(getApplicationContext());
        appCore = AppCore.getInstance();
        // The stored skin is set before the delegate starts, so that a later applyTheme recreates nothing.
        ThemeUtil.INSTANCE.applyTheme(appCore.getAppDoc().mSkin);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAppNotify(APP_NOTIFY _event_type, Object _obj) {
    }

    public void showMessageBox(String _content) {
        showMessageBox(getString(R.string.alert), _content, null);
    }

    public void showMessageBox(String _title, String _content, CustomDialogListener _listener) {
        showMessageBox(_title, _content, getString(R.string.ok), _listener);
    }

    public void showMessageBox(String _title, String _content, String _ok, CustomDialogListener _listener) {
        showMessageBox(_title, _content, null, _ok, _listener);
    }

    public void showMessageBox(String _title, String _content, String _cancel, String _ok, CustomDialogListener _listener) {
        // A screen that is finishing shows nothing, and the listener is then never called.
        if (!isFinishing()) appCore.onOpenAlert(this, _title, _content, _cancel, null, _ok, _listener, null, false);
    }

    /** A message box with an OK button around the view, not shown yet. */
    public Dialog createMessageBox(String _title, String _content, CustomDialogListener _listener, View _view) {
        // Same arguments as showMessageBox but through buildAlert, so the caller decides when to
        // show it. The view is placed inside the box.
        return appCore.buildAlert(this, _title, _content, null, null, getString(R.string.ok), _listener, _view, false);
    }

    public void startActivityWithFadeInOut(Intent _intent) {
        startActivity(_intent);
        // The override must follow startActivity to replace the transition of that start.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** May be called from any thread. */
    public void displayLoading(final boolean _is_show) {
        runOnUiThread(() -> {
            // A show request on a finishing screen falls to the else branch, so it dismisses any
            // open loading dialog instead of showing one.
            if (_is_show && !isFinishing()) {
                if (m_loading_dialog == null) {
                    m_loading_dialog = new Dialog(this);
                    m_loading_dialog.setContentView(new ProgressBar(this));
                    m_loading_dialog.setCancelable(false);
                }
                m_loading_dialog.show();
            } else if (m_loading_dialog != null) {
                m_loading_dialog.dismiss();
            }
        });
    }
}
