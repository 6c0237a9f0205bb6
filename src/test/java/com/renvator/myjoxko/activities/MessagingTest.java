/*
 * Robolectric tests of the messaging screens. A logged-in user opens the form from a MainActivity
 * button, and from the form the history table. Messages are seeded through the API on top of the
 * account's welcome message, so row counts include it. The tests drive the filters dialog, header
 * sorting, paging and pull-down reload on the list. They also open a conversation, answer it and
 * delete it, and check the results both on screen and through the API.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The messages: the form that the submenu's button opens, the history's table with its filters, sorting and pages, and a conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Started per test; each test then logs in itself.
        host.start();
    }

    private static ListView rows(MessagingHistoryActivity history) {
        // The list is the table's third child. Child 0 is the sortable header, and child 1 is the
        // view that the paging tests expect hidden when a load ends.
        return (ListView) ((ViewGroup) history.findViewById(R.id.table_messages_history)).getChildAt(2);
    }

    private static String subject(MessagingHistoryActivity history, int row) {
        return ((Message) rows(history).getAdapter().getItem(row)).getSubject();
    }

    /** Runs the app until the history shows that many rows, with no load left running. */
    private void awaitRows(MessagingHistoryActivity history, int count) {
        // The row count alone can match while a load is still running, so the hidden progress
        // layout is required too.
        host.waitUntil(() -> history.findViewById(R.id.layout_progress).getVisibility() == View.GONE && rows(history).getCount() == count);
    }

    /** Opens the history from a messages button on MainActivity, through the form's "my messages" button. */
    private MessagingHistoryActivity openHistory(MainActivity main, int button, int count) {
        main.findViewById(button).performClick();
        // The history is only reachable through the form's "my messages" button.
        host.waitFor(MessagingActivity.class).findViewById(R.id.bt_show_messages).performClick();
        MessagingHistoryActivity history = host.waitFor(MessagingHistoryActivity.class);
        awaitRows(history, count);
        return history;
    }

    /** Opens the filters dialog from the history's menu. */
    private static Dialog filters(MessagingHistoryActivity history) {
        // A RoboMenuItem with the filter action id stands in for tapping the menu, and the dialog
        // it shows is the latest one.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void submenuButtonSendsAMessageThenListsItInTheHistory() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        main.findViewById(R.id.bt_submenu_messaging).performClick();
        MessagingActivity form = host.waitFor(MessagingActivity.class);
        ShadowAlertDialog.reset();
        form.findViewById(R.id.bt_send_message).performClick();
        // Sending with both fields empty only reports the incomplete-fields message.
        assertEquals(form.getString(R.string.messaging_error_complete_fields), host.nextMessage());

        ((EditText) form.findViewById(R.id.et_message_subject)).setText("Recharge en attente");
        ((EditText) form.findViewById(R.id.et_message)).setText("Ma recharge n'est pas arrivée.");
        form.findViewById(R.id.bt_send_message).performClick();
        // Confirming the success dialog leads on to the history.
        assertEquals(form.getString(R.string.messaging_sent_ok), host.confirmNextDialog());
        MessagingHistoryActivity history = host.waitFor(MessagingHistoryActivity.class);
        // Two rows: the welcome message and the new one. Their order is not fixed here, hence the
        // check on either row.
        awaitRows(history, 2);
        // The form's subject is cleared after a successful send.
        assertEquals("", ((EditText) form.findViewById(R.id.et_message_subject)).getText().toString());
        assertTrue(subject(history, 0).equals("Recharge en attente") || subject(history, 1).equals("Recharge en attente"));
    }

    @Test
    public void filtersKeepTheirValuesAndNarrowTheListUntilReset() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        api.sendMessage("Recharge", "Ma recharge", 1);
        api.sendMessage("Facture", "Ma facture", 2);
        LoginSteps.openDrawerItem(host, main, R.id.nav_account);
        // Two sent messages plus the welcome message make 3 rows; the account screen's button is
        // used here instead of the submenu's.
        MessagingHistoryActivity history = openHistory(main, R.id.bt_my_messaging, 3);

        Dialog dialog = filters(history);
        ((Spinner) dialog.findViewById(R.id.sp_filter_message_tag)).setSelection(2); // Information (id 2), after "all"
        ((Spinner) dialog.findViewById(R.id.sp_filter_message_status)).setSelection(1); // Ouvert
        dialog.findViewById(R.id.bt_filter_confirm).performClick();
        // Tag position 2 with the open status leaves only "Facture", the message sent with tag 2.
        awaitRows(history, 1);
        assertEquals("Facture", subject(history, 0));

        dialog = filters(history);
        // Reopening the dialog shows the tag chosen before, so the filters keep their values.
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.sp_filter_message_tag)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.sp_filter_message_tag)).setSelection(0);
        // With the tag back at "all", the unread filter leaves only the welcome message, since the
        // test's own messages are not unread.
        dialog.findViewById(R.id.rb_filter_status_unread).performClick();
        dialog.findViewById(R.id.bt_filter_confirm).performClick();
        awaitRows(history, 1);
        assertEquals("Bienvenue chez MyJoxko", subject(history, 0));

        dialog = filters(history);
        dialog.findViewById(R.id.et_filter_date_to).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePickerDialog. Stepping lets the date callback write the field,
        // which shows the date as year-month-day.
        picker.updateDate(2000, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("2000-01-01", ((EditText) dialog.findViewById(R.id.et_filter_date_to)).getText().toString());
        dialog.findViewById(R.id.bt_filter_confirm).performClick();
        // No message is dated up to that day, so the empty-list container shows and the list has
        // no rows.
        host.waitUntil(() -> history.findViewById(R.id.ll_container_no_message_history).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(history).getCount());

        // Resetting clears every filter and reloads all 3 rows, hiding the empty container again.
        filters(history).findViewById(R.id.bt_filter_reinit).performClick();
        awaitRows(history, 3);
        assertEquals(View.GONE, history.findViewById(R.id.ll_container_no_message_history).getVisibility());
    }

    /** The table: a header tap sorts the rows, a second tap reverses them, and a row opens its own conversation. */
    @Test
    public void headerTapsSortTheTableAndARowOpensItsConversation() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        api.sendMessage("Coupure", "Texte C", 1);
        api.sendMessage("Avoir", "Texte A", 2);
        MessagingHistoryActivity history = openHistory(main, R.id.bt_submenu_messaging, 3);
        ViewGroup header = (ViewGroup) ((ViewGroup) history.findViewById(R.id.table_messages_history)).getChildAt(0);
        // The first tap on header column 1 sorts by subject ascending: "Avoir" then "Bienvenue
        // chez MyJoxko".
        header.getChildAt(1).performClick();
        host.step();
        assertEquals("Avoir", subject(history, 0));
        assertEquals("Bienvenue chez MyJoxko", subject(history, 1));
        // A second tap on the same column reverses the order, putting "Coupure" first.
        header.getChildAt(1).performClick();
        host.step();
        assertEquals("Coupure", subject(history, 0));

        // In the reversed order row 2 is "Avoir", so its conversation must show its one bubble,
        // "Texte A".
        shadowOf(rows(history)).performItemClick(2);
        host.waitUntil(() -> history.findViewById(R.id.messaging_history_form_conversation).getVisibility() == View.VISIBLE
                && history.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        LinearLayout bubbles = history.findViewById(R.id.ll_message_conversation_container);
        assertEquals(1, bubbles.getChildCount());
        assertEquals("Texte A", ((TextView) bubbles.getChildAt(0).findViewById(R.id.text_gchat_message)).getText().toString());
    }

    /** The end of the list loads the next page; a pull down reloads the first one. */
    @Test
    public void theEndOfTheListLoadsTheNextPageAndAPullDownReloads() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        // Twenty-four messages plus the welcome one make 25, more than the 20-row first page.
        for (int i = 1; i <= 24; i++) api.sendMessage("Message " + i, "Texte " + i, 2);
        MessagingHistoryActivity history = openHistory(main, R.id.bt_submenu_messaging, 20);
        // Selecting the last row of the first page reaches the end of the list. Idling the main
        // looper lets the scroll handling request the next page, bringing the list to 25.
        rows(history).setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        awaitRows(history, 25);

        rows(history).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup table = history.findViewById(R.id.table_messages_history);
        // Back at the top, a 200-pixel downward drag from y 100 to y 300 is a pull-down, which
        // reloads only the first 20 rows.
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        awaitRows(history, 20);
        // Child 1 of the table is hidden once the reload ends.
        assertEquals(View.GONE, table.getChildAt(1).getVisibility());
    }

    /** A pull down while the next page loads shows the first page, without the page asked for before it. */
    @Test
    public void aPullDownWhileTheNextPageLoadsShowsTheFirstPage() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        for (int i = 1; i <= 24; i++) api.sendMessage("Message " + i, "Texte " + i, 2);
        MessagingHistoryActivity history = openHistory(main, R.id.bt_submenu_messaging, 20);
        String first = subject(history, 0);
        ViewGroup table = history.findViewById(R.id.table_messages_history);
        // Holding the backend's monitor keeps both the next-page load and the refresh pending
        // until the block exits, so they finish in either order.
        synchronized (host.backend) { // both loads wait for the backend
            rows(history).setSelection(19);
            shadowOf(Looper.getMainLooper()).idle();
            rows(history).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        }
        host.waitUntil(() -> table.getChildAt(1).getVisibility() == View.GONE);
        // The first row must be the first page's original top message, not one from the page asked
        // for before the refresh.
        assertEquals(first, subject(history, 0));
    }

    /** The welcome message, unread, opens; an answer joins it; it is deleted; the submenu's unread count drops. */
    @Test
    public void aConversationOpensTakesAnAnswerAndIsDeleted() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        TextView unread = main.findViewById(R.id.tv_submenu_messaging_count);
        host.waitUntil(() -> unread.getVisibility() == View.VISIBLE);
        // A new account has one unread message, the welcome one.
        assertEquals("1", unread.getText().toString());
        MessagingHistoryActivity history = openHistory(main, R.id.bt_submenu_messaging, 1);
        shadowOf(rows(history)).performItemClick(0);
        LinearLayout bubbles = history.findViewById(R.id.ll_message_conversation_container);
        host.waitUntil(() -> bubbles.getChildCount() == 1);
        // Opening the conversation marks it read, so the submenu's unread count hides.
        host.waitUntil(() -> unread.getVisibility() == View.GONE);

        ((EditText) history.findViewById(R.id.et_message)).setText("Merci !");
        history.findViewById(R.id.bt_send_message).performClick();
        // The sent answer appears as a second bubble under the welcome text.
        host.waitUntil(() -> bubbles.getChildCount() == 2);
        Message welcome = (Message) rows(history).getAdapter().getItem(0);
        // The backend's conversation for the welcome message holds the answer as its first entry.
        assertEquals("Merci !", new API(main.getloginInfo()).getMessagesConversation(welcome)[0].getContent());

        ShadowAlertDialog.reset();
        history.findViewById(R.id.bt_remove_message_conversation).performClick();
        // The removal asks for confirmation before it acts.
        host.confirmNextDialog();
        host.waitUntil(() -> rows(history).getCount() == 0);
        assertEquals(View.GONE, history.findViewById(R.id.messaging_history_form_conversation).getVisibility());
        // After the delete the backend lists no messages at all, not only the list on screen.
        assertEquals(0, new API(main.getloginInfo()).getMessages(20, 0, null).length);
    }
}
