/*
 * Shows the signed-in user's message history as a paged, filterable table and opens one
 * conversation at a time in a side panel where replies can be sent or the conversation deleted.
 * onCreate reads the Login from the intent, wires the table, its adapter and the listeners, then
 * asks for the first page. loadMessagingHistory fetches tags, statuses and one page of messages on
 * a worker thread, using the filters held in jsonFilters, and appends the rows on the UI thread
 * only when the requested offset still equals the row count. The filter dialog, swipe-to-refresh
 * and reinit all empty the rows before reloading from offset 0. The conversation container's view
 * tag holds the open message id, which sending and deleting read back.
 */
package com.renvator.myjoxko.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.apimyjoxko.apiobjects.MessageConversation;
import com.renvator.apimyjoxko.apiobjects.MessageStatus;
import com.renvator.apimyjoxko.apiobjects.MessageTag;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SortableMessageHistoryTableView;
import com.renvator.myjoxko.adapters.SpinnerMessageStatusesAdapter;
import com.renvator.myjoxko.adapters.SpinnerMessageTagsAdapter;
import com.renvator.myjoxko.adapters.TableMessageHistoryAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

import de.codecrafters.tableview.listeners.SwipeToRefreshListener;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.toolkit.EndlessOnScrollListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Messaging History activity.
 */
public class MessagingHistoryActivity extends AppCompatActivity
{

    /** Number of messages displayed. */
    private static final int MESSAGE_HISTORY_LIMIT = 20;

    /** User login informations object. */
    private Login loginInfo = null;

    /** Table adapter. */
    private TableMessageHistoryAdapter tableMessageHistoryAdapter = null;

    /** JSON object used to store possible filters. */
    private JSONObject jsonFilters = new JSONObject();

    /** Message tags. */
    private MessageTag[] messageTags = null;

    /** Message statuses. */
    private MessageStatus[] messageStatuses = null;

    /**
     * Order matters here: loginInfo must be set before loadInterface starts the first fetch,
     * because each worker thread builds its API from it. The adapter created in initUIComponents
     * must also exist before any listener can clear or fill its data.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_history);

        // getSerializableExtra returns null when the extra is missing, so loginInfo then stays
        // null and is handed to every API object this activity creates.
        loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);

        initUIComponents();
        initOnClickListeners();

        setDefaultUIValues();
        loadInterface();
    }

    /**
     * Init the UI components of the view.
     */
    private void initUIComponents()
    {
        // Action bar
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the activity theme has no action bar, so the up
		// button is only set up when one exists.
		if (actionBar != null)
        {
            // With this enabled, tapping the up arrow reaches onOptionsItemSelected with
            // android.R.id.home, which routes it to onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

		// Table view
        SortableMessageHistoryTableView tableMessageHistory = findViewById(R.id.table_messages_history);
        // The adapter starts with an empty list. The data reached through getData() is what the
        // rest of the activity appends to, clears and removes from, and its size is the offset
        // check used in loadMessagingHistory.
        tableMessageHistoryAdapter = new TableMessageHistoryAdapter(this, new ArrayList<>(), tableMessageHistory);
        tableMessageHistory.setDataAdapter(tableMessageHistoryAdapter);

        // Swipe to refresh
        tableMessageHistory.setSwipeToRefreshEnabled(true);
    }

    /**
     * Init the UI listeners of the view.
     */
    private void initOnClickListeners()
    {
        // The table is looked up again by id, because initUIComponents keeps only the adapter in a
        // field and not the view.
        SortableMessageHistoryTableView tableMessageHistory = findViewById(R.id.table_messages_history);

        // Swipe to refresh listener
        tableMessageHistory.setSwipeToRefreshListener(new SwipeToRefreshListener()
        {
            @Override public void onRefresh (final RefreshIndicator refreshIndicator)
            {
                // Emptying the rows first makes the size 0, so the page fetched below at offset 0
                // passes the offset check and is not dropped.
                if (tableMessageHistoryAdapter != null)
                    tableMessageHistoryAdapter.getData().clear();

                // Passing the indicator makes loadMessagingHistory skip the full-screen progress
                // layout and hide the swipe spinner once the page has been handled.
                loadMessagingHistory(refreshIndicator, 0);
            }
        });

        // Endless scroll listener
        tableMessageHistory.addOnScrollListener(TableMessageHistoryEndlessOnScrollListener);

        // Click listeners
        tableMessageHistory.addDataClickListener(TableMessageHistoryDataClickListener);
        // These three buttons belong to the conversation panel and act on the conversation whose
        // id is stored in the container's tag.
        findViewById(R.id.bt_conversation_close).setOnClickListener(onClick_bt_conversation_close);
        findViewById(R.id.bt_send_message).setOnClickListener(onClick_bt_send_message);
        findViewById(R.id.bt_remove_message_conversation).setOnClickListener(onClick_bt_remove_message_conversation);
    }

    /**
     * Init the default UI values of the view.
     */
    private void setDefaultUIValues()
    {
        // Both overlays start hidden; loadInterface shows the progress layout again straight away
        // for the first fetch.
        showProgress(false);
        showNoHistory(false);
    }

    /**
     * Load the UI.
     */
    private void loadInterface()
    {
        // The first page starts at offset 0 with no refresh indicator, so the full-screen progress
        // layout is shown while it loads.
        loadMessagingHistory(null, 0);
    }

    @Override public void onBackPressed()
    {
        // The keyboard is closed before leaving, for instance when the message field still has
        // focus.
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu (Menu menu)
    {
        // This menu holds the filter action whose id, R.id.action_filter, is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_activity_massaging_history, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        // The toolbar up arrow takes the same path as the system back key, so the keyboard is
        // hidden in both cases.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_filter)
        {
            showFiltersOptionsDialog();
        }

        // The superclass result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display the progress animation.
     * @param show True to show, false to hide
     */
    private void showProgress(final boolean show)
    {
        // The view change goes through runOnUiThread because this method is called from the worker
        // threads of the load, send and delete methods, and views may only be touched on the UI
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                Functions.hideKeyboard(MessagingHistoryActivity.this);
                // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Display "no history" alert.
     * @param show True to show, false to hide
     */
    private void showNoHistory(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Functions.hideKeyboard(MessagingHistoryActivity.this);
                // Set by loadMessagingHistory to whether the row list is empty after a page has
                // been appended.
                findViewById(R.id.ll_container_no_message_history).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Show a filter options dialog.
     */
    private void showFiltersOptionsDialog()
    {
        // A new dialog is built on each call, and its fields are filled from jsonFilters below, so
        // it opens showing the filters last applied.
        final Dialog dialog = new Dialog(this, R.style.Dialog_Title);

        dialog.setCancelable(true);
        dialog.setTitle(R.string.menu_action_filter);
        dialog.setContentView(R.layout.dialog_filters_options_messages);

        final EditText et_filter_date_from = dialog.findViewById(R.id.et_filter_date_from);
        final EditText et_filter_date_to = dialog.findViewById(R.id.et_filter_date_to);
        final EditText et_filter_subject = dialog.findViewById(R.id.et_filter_subject);
        final Spinner sp_filter_message_tag = dialog.findViewById(R.id.sp_filter_message_tag);
        final Spinner sp_filter_message_status = dialog.findViewById(R.id.sp_filter_message_status);
        final RadioButton rbFilterStatusNone = dialog.findViewById(R.id.rb_filter_status_none);
        final RadioButton rb_filter_status_read = dialog.findViewById(R.id.rb_filter_status_read);
        final RadioButton rbFilterStatusUnread = dialog.findViewById(R.id.rb_filter_status_unread);

        // The spinners list the arrays filled by loadMessagingHistory; the indices chosen by
        // setSelection below are positions in these same arrays.
        sp_filter_message_tag.setAdapter(new SpinnerMessageTagsAdapter(this, android.R.layout.simple_spinner_item, messageTags));
        sp_filter_message_status.setAdapter(new SpinnerMessageStatusesAdapter(this, android.R.layout.simple_spinner_item, messageStatuses));

        // Start date filter
        et_filter_date_from.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The picker always opens on today's date, not on the date already typed in the
                // field.
                new DatePickerDialog(MessagingHistoryActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // Locale.US keeps the digits ASCII whatever the device language. The
                        // picker's month is zero-based, as Calendar expects, so month 0 with day 5
                        // formats as year-01-05.
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Calendar myCalendar = Calendar.getInstance();
                        // The calendar keeps the current time of day, but only the date part
                        // reaches the pattern, so the time has no effect on the text.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, month);
                        myCalendar.set(Calendar.DAY_OF_MONTH, day);
                        et_filter_date_from.setText(dateFormat.format(myCalendar.getTime()));
                    }
                },
                Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // End date filter
        et_filter_date_to.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                new DatePickerDialog(MessagingHistoryActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // Same handling as the start-date picker, but the result goes into the
                        // end-date field stored as date_max.
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, month);
                        myCalendar.set(Calendar.DAY_OF_MONTH, day);
                        et_filter_date_to.setText(dateFormat.format(myCalendar.getTime()));
                    }
                },
                Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Load cached filters
        try
        {
            // The keys read here are the ones the confirm handler writes, so a filter shows up in
            // the dialog only after it has been applied.
            if (jsonFilters.has("date_min"))
                et_filter_date_from.setText(jsonFilters.getString("date_min"));

            if (jsonFilters.has("date_max"))
                et_filter_date_to.setText(jsonFilters.getString("date_max"));

            if (jsonFilters.has("objet"))
                et_filter_subject.setText(jsonFilters.getString("objet"));

            if (jsonFilters.has("tag_id"))
            {
                // The tag is looked up by id, not by position. If no tag matches, the spinner
                // stays on its default first entry.
                int tagId = jsonFilters.getInt("tag_id");
                for (int i = 0; i < messageTags.length; i++)
                {
                    if (messageTags[i].getId() == tagId)
                    {
                        sp_filter_message_tag.setSelection(i);
                        break;
                    }
                }
            }

            if (jsonFilters.has("status"))
            {
                // Statuses are matched on their string id with equals, unlike tags, which are
                // compared as ints.
                String status = jsonFilters.getString("status");
                for (int i = 0; i < messageStatuses.length; i++)
                {
                    if (messageStatuses[i].getId().equals(status))
                    {
                        sp_filter_message_status.setSelection(i);
                        break;
                    }
                }
            }

            // A stored isRead of 1 checks "read" and any other value checks "unread"; with no key
            // at all the "none" button is checked.
            if (jsonFilters.has("isRead"))
            {
                if (jsonFilters.getInt("isRead") == 1)
                    rb_filter_status_read.setChecked(true);
                else
                    rbFilterStatusUnread.setChecked(true);
            }
            else
                rbFilterStatusNone.setChecked(true);
        }
        catch (Exception ignored) {}

        // Reinit button
        dialog.findViewById(R.id.bt_filter_reinit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Replacing the object drops every filter at once. The rows are then cleared so
                // that the unfiltered reload at offset 0 passes the offset check.
                jsonFilters = new JSONObject();
                dialog.dismiss();

                // Reload the history
                if (tableMessageHistoryAdapter != null)
                    tableMessageHistoryAdapter.getData().clear();

                // Without a refresh indicator, this reload shows the full-screen progress layout.
                loadMessagingHistory(null, 0);
            }
        });

        // Confirm filters button
        dialog.findViewById(R.id.bt_filter_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                String dateFrom, dateTo, subject;
                MessageTag messageTag;
                MessageStatus messageStatus;
                boolean isMessageStatusRead, isMessageStatusUnread;

                // A new object on each confirm means that a field left empty removes its earlier
                // filter rather than keeping the old value.
                jsonFilters = new JSONObject();

                // Get informations
                dateFrom = String.valueOf(et_filter_date_from.getText());
                dateTo = String.valueOf(et_filter_date_to.getText());
                subject = String.valueOf(et_filter_subject.getText());
                // The casts hold because the two spinner adapters were built from the MessageTag
                // and MessageStatus arrays.
                messageTag = (MessageTag) sp_filter_message_tag.getSelectedItem();
                messageStatus = (MessageStatus) sp_filter_message_status.getSelectedItem();
                isMessageStatusRead = rb_filter_status_read.isChecked();
                isMessageStatusUnread = rbFilterStatusUnread.isChecked();

                // Put filters in JSON objet
                try
                {
                    // Empty text means no filter. A non-empty field is stored as typed, and the
                    // subject goes under the key "objet".
                    if (!dateFrom.equals(""))
                        jsonFilters.put("date_min", dateFrom);

                    if (!dateTo.equals(""))
                        jsonFilters.put("date_max", dateTo);

                    if (!subject.equals(""))
                        jsonFilters.put("objet", subject);

                    // A tag id of -1 and a status id of "" mark the "no choice" spinner entries,
                    // so neither adds a key.
                    if (messageTag.getId() != -1)
                        jsonFilters.put("tag_id", messageTag.getId());

                    if (!messageStatus.getId().equals(""))
                        jsonFilters.put("status", messageStatus.getId());

                    // With the "none" button checked, neither branch runs and no isRead key is
                    // sent. If both were checked, the later put would win and store 0.
                    if (isMessageStatusRead)
                        jsonFilters.put("isRead", 1);

                    if (isMessageStatusUnread)
                        jsonFilters.put("isRead", 0);
                }
                catch (Exception ignored) {}

                // Hide the dialog
                dialog.dismiss();

                // Reload the history
                if (tableMessageHistoryAdapter != null)
                    tableMessageHistoryAdapter.getData().clear();

                // Same reload as the reinit button, but with the filters just built.
                loadMessagingHistory(null, 0);
            }
        });

        // Display the form
        dialog.show();
    }

    /**
     * Delete the current opened message conversation if this one is opened.
     */
    private void deleteMessageConversation()
    {
        // Get the current conversation id
        final int messageId = (int) findViewById(R.id.ll_message_conversation_container).getTag();

        // Display progress
        showProgress(true);

        // Launch delete
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // A failed delete only hides the progress layout and shows an error; the panel and
                // the table row stay as they were.
                try
                {
                    // The id sent here is the tag set by showMessageConversationForm when the
                    // conversation was opened.
                    new API(loginInfo).deleteMessageConversation(messageId);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Close the current message conversation
                            showMessageConversationForm(false, null, null);

                            // Remove the conversation from the table
                            tableMessageHistoryAdapter.getData().remove(tableMessageHistoryAdapter.getPosition(messageId));
                            // The table is redrawn only after the row has been removed from the
                            // adapter data, which happens on the UI thread.
                            tableMessageHistoryAdapter.notifyDataSetChanged();
                        }});

                    // Hide progress bar
                    showProgress(false);
                }
                catch (Exception e)
                {
                    // Hide progress bar
                    showProgress(false);

                    // Display the message
                    Status status = API.getStatusFromException(e);
                    // The exception is turned into a Status by API.getStatusFromException, and its
                    // message is the text shown to the user.
                    MessageBox.show(getResources().getString(R.string.msg_box_title_error), status.getMessage(), MessagingHistoryActivity.this);
                }
            }
        }).start();

    }

    /**
     * Send a new message in current message conversation.
     */
    private void sendMessageConversation()
    {
        // Get the text of the message
        final String messageText = String.valueOf(((EditText) findViewById(R.id.et_message)).getText());

        // Get the current conversation id
        final int messageId = (int) findViewById(R.id.ll_message_conversation_container).getTag();

        // Display progress
        showProgress(true);

        // Launch send message
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // An empty message is rejected by throwing inside the try block, so it reaches the
                // same catch path as a network error and is reported through the error box.
                try
                {
                    // The check compares against "" only, so text made of spaces passes and is
                    // sent.
                    if (messageText.equals(""))
                        throw new Exception(getString(R.string.messaging_error_complete_fields));

                    // The message is sent to the conversation whose id was read from the container
                    // tag before the thread started.
                    new API(loginInfo).sendMessageConversation(messageText, messageId);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Get views
                            final LinearLayout ll_message_conversation_container = findViewById(R.id.ll_message_conversation_container);
                            EditText et_message = findViewById(R.id.et_message);

                            // Get the generated view
                            et_message.setText("");
                            // The sent text is shown as a local bubble stamped with the device
                            // clock in the format "MMM dd HH:mm", without reloading the
                            // conversation from the server.
                            View generated_view = getLayoutInflater().inflate(R.layout.layout_message_from_me, null);

                            // Set content
                            TextView text_gchat_message = generated_view.findViewById(R.id.text_gchat_message);
                            TextView text_gchat_date = generated_view.findViewById(R.id.text_gchat_date);
                            text_gchat_message.setText(messageText);
                            text_gchat_date.setText(DateFormat.format("MMM dd HH:mm", new Date()));

                            // Append and scroll to the bottom
                            ll_message_conversation_container.addView(generated_view);
                            final NestedScrollView nsv_message_conversation_container = findViewById(R.id.nsv_message_conversation_container);;
                            // Posting the scroll lets the new view be laid out first; scrolling
                            // right away would stop above the bubble just added.
                            nsv_message_conversation_container.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    nsv_message_conversation_container.fullScroll(NestedScrollView.FOCUS_DOWN);
                                }
                            });
                    }});

                    // Hide progress bar
                    showProgress(false);
                }
                catch (Exception e)
                {
                    // Hide progress bar
                    showProgress(false);

                    // Display the message
                    Status status = API.getStatusFromException(e);
                    MessageBox.show(getResources().getString(R.string.msg_box_title_error), status.getMessage(), MessagingHistoryActivity.this);
                }
            }
        }).start();
    }

    /**
     * Load the messaging history in a background thread.
     */
    private void loadMessagingHistory(final SwipeToRefreshListener.RefreshIndicator refreshIndicator, final int offset)
    {
        // Display the progress bar
        if (refreshIndicator == null)
            showProgress(true);

        // Network calls run off the UI thread. Only the new rows, the table redraw and the view
        // changes go back to the UI thread.
        new Thread(new Runnable()
        {
            // Each fetch refreshes the shared tags, statuses and row list from a worker thread and
            // then hands the new rows to the UI thread.
            @Override
            public void run()
            {
                try
                {
                    // A new API object is built for each load from the stored login.
                    API api = new API(loginInfo);

                    // Get tags and statuses
                    messageTags = api.getMessageTags(true);
                    // Tags and statuses are fetched again with every page, endless-scroll pages
                    // included, and the fields are replaced each time, so the filter dialog always
                    // uses the latest arrays.
                    messageStatuses = api.getMessageStatuses(true);

                    // Get messages
                    final Message[] messages = api.getMessages(MESSAGE_HISTORY_LIMIT, offset, jsonFilters);

                    // Refresh the view
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The rows are added on the UI thread, which the table reads them from. A
                            // page asked for before the list was emptied (refresh, filters) is dropped.
                            if (offset == tableMessageHistoryAdapter.getData().size())
                            {
                                // For example, after a refresh the list is empty, so a page
                                // fetched at offset 0 matches size 0 and is appended. A scroll
                                // page fetched at offset 20 that arrives after that refresh finds
                                // size 0 and is dropped.
                                tableMessageHistoryAdapter.getData().addAll(Arrays.asList(messages));

                                // Display "no history" alert if necessary
                                showNoHistory(tableMessageHistoryAdapter.getData().isEmpty());
                                // The redraw happens only when rows were added, so a dropped page
                                // leaves the table unchanged.
                                tableMessageHistoryAdapter.notifyDataSetChanged();
                            }

                            // The swipe spinner is hidden even when the page was dropped, so a
                            // refresh never leaves it spinning.
                            if (refreshIndicator != null)
                                refreshIndicator.hide();
                        }
                    });

                    // Hide progress bar
                    showProgress(false);
                }
                catch (Exception e)
                {
                    // A failed history load cannot be retried from here: confirming the error box
                    // finishes the whole activity.
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), MessagingHistoryActivity.this,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // finish() runs before the dialog is dismissed; the dismiss only
                            // closes the box itself.
                            finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Load and display the conversation for the given message.
     */
    private void loadMessageConversation(final Message message)
    {
        // Display the progress bar
        showProgress(true);

        // The conversation is fetched on a worker thread, and showMessageConversationForm posts
        // the view changes back to the UI thread itself.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    API api = new API(loginInfo);

                    // Get the conversation
                    final MessageConversation[] messagesConversation = api.getMessagesConversation(message);
                    // Arrays.asList is backed by the array, so reversing the list reverses
                    // messagesConversation in place. The panel therefore draws the messages in the
                    // opposite order to the one the API returned.
                    Collections.reverse(Arrays.asList(messagesConversation));

                    // Show the conversation view
                    showMessageConversationForm(true, message, messagesConversation);

                    // Hide progress bar
                    showProgress(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showProgress(false);
                    // As with the history load, confirming this error closes the activity rather
                    // than only the panel.
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), MessagingHistoryActivity.this,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Show the message conversation form.
     * @param show True to show, False to hide
     * @param messageConversations Messages conversations to display
     */
    private void showMessageConversationForm(final boolean show, final Message message, final MessageConversation[] messageConversations)
    {
        // Called from worker threads (conversation load) and from the UI thread (close button,
        // delete success), so all view work is posted through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // message and messageConversations are read only in this branch, which is why
                // callers that hide the panel pass null for both.
                if (show)
                {
                    // Get views
                    final LinearLayout ll_message_conversation_container = findViewById(R.id.ll_message_conversation_container);
                    EditText et_message = findViewById(R.id.et_message);

                    // Empty current messages
                    ll_message_conversation_container.removeAllViews();
                    // Opening a conversation clears any draft left in the message field from a
                    // previous one.
                    et_message.setText("");

                    // Set tag
                    ll_message_conversation_container.setTag(message.getId());

                    // Generate new views and add
                    for (MessageConversation messageconversation : messageConversations)
                    {
                        // Get the generated view
                        View generated_view;
                        // The layout chosen from getIsFromMe decides which side the bubble appears
                        // on. Both layouts share the text_gchat_message and text_gchat_date ids
                        // filled below.
                        if (messageconversation.getIsFromMe())
                            generated_view = getLayoutInflater().inflate(R.layout.layout_message_from_me, null);
                        else
                            generated_view = getLayoutInflater().inflate(R.layout.layout_message_from_other, null);

                        // Set content
                        TextView text_gchat_message = generated_view.findViewById(R.id.text_gchat_message);
                        TextView text_gchat_date = generated_view.findViewById(R.id.text_gchat_date);
                        text_gchat_message.setText(messageconversation.getContent());
                        text_gchat_date.setText(messageconversation.getDate(true));

                        // Append
                        ll_message_conversation_container.addView(generated_view);
                    }

                    // Scroll to the bottom
                    final NestedScrollView nsv_message_conversation_container = findViewById(R.id.nsv_message_conversation_container);;
                    // Same deferred scroll as after sending, so the bottom of the newly added
                    // bubbles is reached.
                    nsv_message_conversation_container.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            nsv_message_conversation_container.fullScroll(NestedScrollView.FOCUS_DOWN);
                        }
                    });
                }

                // Show the form
                Functions.showViewFrameLayout(MessagingHistoryActivity.this, R.id.messaging_history_form_conversation, show);
            }
        });
    }

    /******************
     * LISTENERS
     ******************/

    /** Close the message conversation. */
    private final View.OnClickListener onClick_bt_conversation_close = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Closing only hides the panel. The container keeps its old bubbles and tag until the
            // next conversation is opened and clears them.
            showMessageConversationForm(false, null, null);
        }
    };

    /** Called when "Send" button is clicked. */
    private final View.OnClickListener onClick_bt_send_message = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Validation of the text happens inside sendMessageConversation, not here.
            sendMessageConversation();
        }
    };

    /** OnClickListener used to remove the current messages conversation. */
    private final View.OnClickListener onClick_bt_remove_message_conversation = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Display warning message
            MessageBox.show(-1, R.string.msg_box_messaging_delete_conversation, MessagingHistoryActivity.this,
            new DialogInterface.OnClickListener() // When "Confirm" is pressed
            {
                // Only the confirm button starts the delete. The cancel button just closes the
                // box, leaving the conversation open.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Remove message conversation
                    dialog.dismiss();
                    // The box is dismissed first, then the delete shows its own progress layout.
                    deleteMessageConversation();
                }
            },
            new DialogInterface.OnClickListener() // When "Cancel" is pressed
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling changes nothing in the panel or the table.
                    dialog.dismiss();
                }
            });
        }
    };

    /** OnScrollListener used to load the following messages when the last one is reached. */
    private final EndlessOnScrollListener TableMessageHistoryEndlessOnScrollListener = new EndlessOnScrollListener()
    {
        // totalItems is used as the offset, so with 20 rows loaded the next request starts at
        // offset 20. That matches the row count check in loadMessagingHistory unless the list is
        // emptied in the meantime.
        @Override
        public void onReloadingTriggered(int pageNumber, int visibleItems, int totalItems)
        {
            // Load the following messages
            loadMessagingHistory(null, totalItems);
        }
    };

    /** OnClickListener used to load a message conversation. */
    private final TableDataClickListener<Message> TableMessageHistoryDataClickListener = new TableDataClickListener<Message>()
    {
        @Override
        public void onDataClicked (int rowIndex, Message selectedMessage)
        {
            // The clicked Message is passed whole, and its id becomes the container tag once the
            // conversation is shown.
            loadMessageConversation(selectedMessage);
        }
    };
}
