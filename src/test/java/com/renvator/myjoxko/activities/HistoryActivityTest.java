/*
 * Robolectric tests of the history screen. Each test logs in through LoginSteps and seeds the
 * account through the API with a credit and a confirmed cart. It then opens the history from the
 * account drawer item and reads the rows from the list inside the history table. The first test
 * taps rows for their action dialogs and follows the invoice and claim screens. The second holds
 * the backend's monitor so that a next-page load and a pull-down refresh are both pending before
 * either can finish.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // The rule is a fresh field for each test, so it must be started here, before any test
        // logs in.
        host.start();
    }

    /**
     * Goes through the account drawer item because the history button sits on that screen, then
     * returns the HistoryActivity that host.waitFor hands back.
     */
    private HistoryActivity openHistory(MainActivity main) {
        LoginSteps.openDrawerItem(host, main, R.id.nav_account);
        main.findViewById(R.id.bt_my_history).performClick();
        return host.waitFor(HistoryActivity.class);
    }

    private static ListView rows(HistoryActivity history) {
        // The list is the table's third child; the tests also use child 0 as the header and child
        // 1 as the view hidden once a refresh ends, so reordering the layout breaks these casts.
        return (ListView) ((ViewGroup) history.findViewById(R.id.table_history)).getChildAt(2);
    }

    /** Taps a row of the table and returns the dialog of the actions it offers. */
    private AlertDialog tapRow(ListView rows, int rowIndex) {
        // Without the reset, a dialog from an earlier tap would still be the latest one, and a row
        // that shows no dialog could not be told apart.
        ShadowAlertDialog.reset();
        // No row view is passed; position and id are both the row index.
        rows.performItemClick(null, rowIndex, rowIndex);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** After a credit and a confirmed cart the history lists both; the credit offers nothing, the top-up its invoice, which opens and downloads, and a pre-filled claim. */
    @Test
    public void listsCreditAndTopupAndOpensTheTopupInvoiceAndClaim() throws Exception {
        // Seeds exactly two operations, a credit and a one-item confirmed cart, which is why the
        // list is awaited at a count of 2.
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        api.creditAccount("12345678");
        api.addProductToCart(11, 5, "221771234567");
        api.confirmCart();
        HistoryActivity history = openHistory(main);
        ListView rows = rows(history);
        host.waitUntil(() -> rows.getAdapter().getCount() == 2);
        // Row 0 is expected to be the top-up and row 1 the operation whose type id is 3, so the
        // list's order is part of what is checked.
        History topup = (History) rows.getAdapter().getItem(0);
        assertTrue(topup.isInternationalTopup());
        assertEquals(3, ((History) rows.getAdapter().getItem(1)).getOperationType().getId());
        // Tapping the credit row opens no dialog, so the latest dialog after the reset stays null.
        assertNull(tapRow(rows, 1));

        AlertDialog actions = tapRow(rows, 0);
        // Two actions: position 0 opens the invoice and position 1 opens the claim form.
        assertEquals(2, actions.getListView().getCount());
        shadowOf(actions).clickOnItem(0);
        HistoryInvoiceActivity invoice = host.waitFor(HistoryInvoiceActivity.class);
        // The download button is only pressed once the progress layout is gone, that is after the
        // invoice has loaded.
        host.waitUntil(() -> invoice.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        invoice.findViewById(R.id.bt_download_invoice).performClick();
        // The download lands in a MyJoxko folder under the public Downloads directory. Exactly one
        // file is expected, named with the top-up's transaction reference, and its bytes must
        // start with the PDF signature "%PDF".
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyJoxko").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("MyJoxko_invoice_" + topup.getTransactionReference() + "_"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).startsWith("%PDF"));

        // Finishing the invoice brings the history back to the front, so the same list can be
        // tapped again.
        invoice.finish();
        host.waitFor(HistoryActivity.class);
        shadowOf(tapRow(rows, 0)).clickOnItem(1);
        MessagingActivity claim = host.waitFor(MessagingActivity.class);
        // The claim's subject is the string resource formatted with the top-up's reference.
        assertEquals(claim.getString(R.string.messaging_history_claim_object, topup.getReference()),
                ((EditText) claim.findViewById(R.id.et_message_subject)).getText().toString());
    }

    /** A pull-down while the next page is loading shows the first page, not the next one ahead of it. */
    @Test
    public void aPullDownWhileTheNextPageLoadsShowsTheFirstPage() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        api.creditAccount("99998888777766");
        // Twenty-four cart lines give more operations than the first page holds, so a next page
        // exists to load.
        for (int i = 0; i < 24; i++) api.addProductToCart(13, 2, "221771234567");
        api.confirmCart();
        HistoryActivity history = openHistory(main);
        ListView rows = rows(history);
        // The first page shows 20 rows.
        host.waitUntil(() -> rows.getAdapter().getCount() == 20);
        String first = ((History) rows.getAdapter().getItem(0)).getReference();
        ViewGroup table = history.findViewById(R.id.table_history);
        // While the test holds this monitor the backend blocks. Selecting row 19 (end of list)
        // starts the next-page load, and selecting row 0 then dragging down starts the refresh.
        // Both complete only after the block exits, in whatever order.
        synchronized (host.backend) { // both loads wait for the backend
            rows.setSelection(19);
            shadowOf(Looper.getMainLooper()).idle();
            rows.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            // A press at y 100 released at y 300 is a 200-pixel downward drag with the list at its
            // top, which the table takes as a pull-down.
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        }
        host.waitUntil(() -> table.getChildAt(1).getVisibility() == View.GONE);
        // The top row must still be the first page's first entry, not one from the page that was
        // loading.
        assertEquals(first, ((History) rows.getAdapter().getItem(0)).getReference());
    }
}
