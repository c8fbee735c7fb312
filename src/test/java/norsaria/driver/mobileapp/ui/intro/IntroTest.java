package norsaria.driver.mobileapp.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import norsaria.driver.mobileapp.AppTestBase;
import norsaria.driver.mobileapp.R;

public class IntroTest extends AppTestBase {
    @Test
    public void launchShowsVersionAndLogsIn() {
        Intro intro = launchIntro();
        assertEquals("버전 1.79.1", ((TextView) intro.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals(".ui.main.MainActivity", awaitStartedActivity().getComponent().getShortClassName());
        assertEquals(101, doc().mLoginInfoHttp.driver_key);
        assertTrue(doc().mRecvOrderPool.getCount() == 0 && doc().mCompanyBaechaOrders.isEmpty());
    }
}
