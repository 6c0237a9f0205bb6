/*
 * Robolectric tests of the legal information screen, reached from the drawer after a login. Each
 * test presses one of its buttons and checks the activity that opens. The web pages are checked by
 * title and loaded URL, then closed with up navigation. The how-it-works slider is checked for its
 * three step images and for cycling stopped after close. The contact form sends a message that is
 * then read back through the API.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.SliderAnimatorManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** LegalInfoFragment's buttons open the web page, the slides and the message form. */
@RunWith(RobolectricTestRunner.class)
public class LegalInfoScreensTest {

    @Rule
    public final AppHost host = new AppHost();

    private MainActivity openLegalInfo() {
        // There is no @Before here: the host is started inline and the started host is passed
        // straight to the login.
        MainActivity main = LoginSteps.login(host.start(), "0612345678");
        LoginSteps.openDrawerItem(host, main, R.id.nav_legal_infos);
        return main;
    }

    @Test
    public void webPagesShowTheirTitleAndPageUntilUp() {
        MainActivity main = openLegalInfo();
        // Each pair holds a button id and the expected title string id; urls holds the expected
        // address at the same index.
        int[][] pages = {{R.id.bt_cgv, R.string.title_web_view_activity_cgv}, {R.id.bt_cgu_privacy, R.string.title_web_view_activity_cgu_privacy}};
        String[] urls = {API.getCGV_URL(), API.getCGUAndPrivacyPolicy_URL()};
        for (int i = 0; i < pages.length; i++) {
            main.findViewById(pages[i][0]).performClick();
            WebViewActivity web = host.waitFor(WebViewActivity.class);
            assertEquals(web.getString(pages[i][1]), web.getTitle().toString());
            // The shadow WebView records the last URL given to it, which must match the API's
            // getter for that page.
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.wv_web_view)).getLastLoadedUrl());
            // A home menu item stands in for the up arrow. Waiting for MainActivity before the
            // next loop pass makes the next button click land on the legal screen.
            web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            host.waitFor(MainActivity.class);
        }
    }

    @Test
    public void howItWorksShowsTheStepsUntilClosedAndStopsCycling() {
        openLegalInfo().findViewById(R.id.bt_how_it_works).performClick();
        HowDoesItWorkActivity how = host.waitFor(HowDoesItWorkActivity.class);
        SliderLayout slider = how.findViewById(R.id.slider_how_it_works);
        // The pager is found by the slider library's own view id.
        ViewPagerEx pager = slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // The library wraps the slides in an InfinitePagerAdapter, whose count is not the number
        // of slides, so the real adapter is unwrapped to count the three steps.
        SliderAdapter slides = ((InfinitePagerAdapter) pager.getAdapter()).getRealAdapter();
        int[] steps = {R.drawable.how_it_works_step_1, R.drawable.how_it_works_step_2, R.drawable.how_it_works_step_3};
        assertEquals(steps.length, slides.getCount());
        for (int i = 0; i < steps.length; i++) {
            // Each slide's bundle stores its image as the drawable resource id written as a
            // string, under the manager's key.
            assertEquals(String.valueOf(steps[i]), slides.getSliderView(i).getBundle().getString(SliderAnimatorManager.BUNDLE_EXTRA_BASE_SLIDER_IMAGE_PATH));
        }
        how.findViewById(R.id.bt_how_it_works_close).performClick();
        host.waitFor(MainActivity.class);
        // The library keeps its cycling flag in a private field, read here by reflection; false
        // means auto-cycling stopped when the screen closed.
        assertFalse(ReflectionHelpers.<Boolean>getField(slider, "mCycling"));
    }

    @Test
    public void contactCustomerServiceSendsTheMessage() throws Exception {
        MainActivity main = openLegalInfo();
        main.findViewById(R.id.bt_contact_customer_service).performClick();
        MessagingActivity form = host.waitFor(MessagingActivity.class);
        ((EditText) form.findViewById(R.id.et_message_subject)).setText("Top-up not received");
        ((EditText) form.findViewById(R.id.et_message)).setText("The top-up of this morning did not arrive.");
        // Clears dialogs recorded before the send so the next message reported comes from this
        // send.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.bt_send_message).performClick();
        assertEquals(form.getString(R.string.messaging_sent_ok), host.nextMessage());
        API api = new API(main.getloginInfo());
        // The sent message is found by filtering on its subject under the "objet" key. The first
        // result's conversation must hold the typed body as its first entry.
        Message sent = api.getMessages(10, 0, new JSONObject().put("objet", "Top-up not received"))[0];
        assertEquals("The top-up of this morning did not arrive.", api.getMessagesConversation(sent)[0].getContent());
    }
}
