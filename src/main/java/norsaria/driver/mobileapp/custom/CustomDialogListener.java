/*
 * Callbacks for the three buttons that AppCore.buildAlert can add to a dialog.
 */
package norsaria.driver.mobileapp.custom;

/** The buttons of the app's dialogs; cancelling a dialog counts as its cancel button. */
public interface CustomDialogListener {
    void onCancelClickListener();

    void onCenterClickListener();

    void onOkClickListener();
}
