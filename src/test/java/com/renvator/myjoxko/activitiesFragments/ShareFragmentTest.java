/*
 * Drives the share screen end to end: it logs in, opens the drawer's share entry, presses its
 * three buttons in turn, then checks the intents the host recorded. The assertions read
 * host.external by click order, so the share, Facebook and Instagram intents must stay at
 * positions 0, 1 and 2.
 */
package com.renvator.myjoxko.activitiesFragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    /** The share screen sends the app's message through the chooser and opens the Facebook and Instagram pages. */
    @Test
    public void sharesTheAppAndOpensTheSocialPages() {
        // This class has no @Before, so the host is started here, just before logging in.
        MainActivity main = LoginSteps.login(host.start(), "0612345678");
        LoginSteps.openDrawerItem(host, main, R.id.nav_share);
        main.findViewById(R.id.bt_share_app).performClick();
        main.findViewById(R.id.bt_follow_facebook).performClick();
        main.findViewById(R.id.bt_follow_instagram).performClick();
        host.step();
        assertEquals(3, host.external.size());
        // The chooser wraps the actual ACTION_SEND intent under EXTRA_INTENT, so the shared text
        // is read from that inner intent and not from the chooser.
        Intent send = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_frag_share_app_msg), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.facebook.com/examplepage", host.external.get(1).getDataString());
        assertEquals("https://www.instagram.com/examplepage", host.external.get(2).getDataString());
    }
}
