/*
 * Does all its work in the constructor. It passes the update title, the message, the OK label and
 * a listener to AppCore.onOpenAlert. The listener's OK callback opens the address through a view
 * intent, and its cancel callback reports back through the handler. The object keeps no state, so
 * callers need not hold it.
 */
package norsaria.driver.mobileapp.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.custom.CustomDialogListener;

/**
 * Tells the driver that a newer app is out and opens its download address. The handler gets
 * UPDATE_OPENED once the address is opened, UPDATE_CANCELED when the message is dismissed.
 */
public class UpdateManager {
    public static final int UPDATE_CANCELED = 0;
    public static final int UPDATE_OPENED = 1;

    public UpdateManager(final Activity _activity, final String _url, String _message, final Handler _handler) {
        AppCore.getInstance().onOpenAlert(_activity, _activity.getString(R.string.dlg_title_update), _message, null, null,
                _activity.getString(R.string.ok), new CustomDialogListener() {
                    @Override
                    public void onCancelClickListener() {
                        _handler.sendEmptyMessage(UPDATE_CANCELED);
                    }

                    @Override
                    public void onCenterClickListener() {
                    }

                    @Override
                    public void onOkClickListener() {
                        // The view intent starts before the message is sent, so the handler hears
                        // UPDATE_OPENED only after startActivity has returned without throwing.
                        _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
                        _handler.sendEmptyMessage(UPDATE_OPENED);
                    }
                }, null, false);
    }
}
