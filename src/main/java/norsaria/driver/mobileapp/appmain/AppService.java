/*
 * Speaks order news in Korean and posts system notifications on one high-importance channel. Order
 * banners and fetched messages each use their own notification id, so a new one replaces the
 * previous one of its kind rather than stacking. message_handler runs on the main thread and
 * finishes a message fetch: it toasts the error, or shows the newest entry of AppDoc's message
 * list.
 */
package norsaria.driver.mobileapp.appmain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

import norsaria.driver.mobileapp.object.ObjMessageData;

/** The app's voice and its notifications: spoken order news, the new-order banner, fetched messages. */
public class AppService {
    private static final String CHANNEL_ID = "order";
    private static final int NOTIFY_ID_ORDER = 1;
    private static final int NOTIFY_ID_MESSAGE = 2;

    private final Context m_context;
    private final TextToSpeech m_tts;

    /** Gets the answer of a message fetch: "" shows the newest fetched message, other text is the error. */
    public final Handler message_handler;

    public AppService(Context _context, final AppCore _app_core) {
        m_context = _context;
        // The engine starts asynchronously; the Korean language is set only once the engine
        // reports success.
        m_tts = new TextToSpeech(_context, status -> {
            if (status == TextToSpeech.SUCCESS) setLanguage();
        });
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before anything is posted on it; creating a channel whose id
        // already exists does not add a second one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "주문 알림", NotificationManager.IMPORTANCE_HIGH));

        message_handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The check is written as "".equals, so a null obj counts as an error and is
                // toasted as "null".
                if (!"".equals(msg.obj)) {
                    _app_core.showToast(String.valueOf(msg.obj));
                    return;
                }
                List<ObjMessageData> messages = _app_core.getAppDoc().mMsgDataList;
                // Nothing is shown while the list is empty.
                if (messages.isEmpty()) return;
                ObjMessageData message = messages.get(messages.size() - 1);
                showNotification(NOTIFY_ID_MESSAGE, message.msg_head, message.msg_body);
            }
        };
    }

    private void setLanguage() {
        m_tts.setLanguage(Locale.KOREAN);
    }

    /** _is_flush drops what is still being spoken, for a line that must be heard now. */
    public void onSpeakTTS(String _text, boolean _is_flush) {
        // The utterance id is the hash of the text, so repeated text reuses the same id.
        m_tts.speak(_text, _is_flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, String.valueOf(_text.hashCode()));
    }

    /** The new-order banner. */
    public void viewOrderMessage(String _title, String _name, String _text) {
        showNotification(NOTIFY_ID_ORDER, _title, _name + "\n" + _text);
    }

    private void showNotification(int _id, String _title, String _text) {
        // BigTextStyle lets the two-line order text show in full when the notification is
        // expanded; auto-cancel removes it when tapped.
        Notification notification = new Notification.Builder(m_context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(_title)
                .setContentText(_text)
                .setStyle(new Notification.BigTextStyle().bigText(_text))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(_id, notification);
    }

    public void release() {
        m_tts.shutdown();
    }
}
