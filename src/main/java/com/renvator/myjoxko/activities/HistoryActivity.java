package com.renvator.myjoxko.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SortableHistoryTableView;
import com.renvator.myjoxko.adapters.TableHistoryAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

import de.codecrafters.tableview.listeners.SwipeToRefreshListener;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.toolkit.EndlessOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Transaction history activity.
 */
public class HistoryActivity extends AppCompatActivity
{

    /** Number of history rows loaded per page. */
    private static final int HISTORY_LIMIT = 20;

    /** User login informations object. */
    private Login loginInfo = null;

    /** Table adapter. */
    private TableHistoryAdapter tableHistoryAdapter = null;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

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
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Table view
        SortableHistoryTableView tableHistory = findViewById(R.id.table_history);
        tableHistoryAdapter = new TableHistoryAdapter(this, new ArrayList<>(), tableHistory);
        tableHistory.setDataAdapter(tableHistoryAdapter);

        // Swipe to refresh
        tableHistory.setSwipeToRefreshEnabled(true);
    }

    /**
     * Init the UI listeners of the view.
     */
    private void initOnClickListeners()
    {
        SortableHistoryTableView tableHistory = findViewById(R.id.table_history);

        // Swipe to refresh listener: reloads from the first page
        tableHistory.setSwipeToRefreshListener(new SwipeToRefreshListener()
        {
            @Override public void onRefresh (final RefreshIndicator refreshIndicator)
            {
                tableHistoryAdapter.getData().clear();
                tableHistoryAdapter.notifyDataSetChanged();
                loadHistory(refreshIndicator, 0);
            }
        });

        // Endless scroll listener
        tableHistory.addOnScrollListener(TableHistoryEndlessOnScrollListener);

        // Click listener
        tableHistory.addDataClickListener(TableHistoryDataClickListener);
    }

    /**
     * Init the default UI values of the view.
     */
    private void setDefaultUIValues()
    {
        showProgress(false);
        showNoHistory(false);
    }

    /**
     * Load the UI.
     */
    private void loadInterface()
    {
        loadHistory(null, 0);
    }

    @Override public void onBackPressed()
    {
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display the progress animation.
     * @param show True to show, false to hide
     */
    private void showProgress(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                Functions.hideKeyboard(HistoryActivity.this);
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
        findViewById(R.id.tv_no_history).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Load a page of the history in a background thread.
     */
    private void loadHistory(final SwipeToRefreshListener.RefreshIndicator refreshIndicator, final int offset)
    {
        // Display the progress bar
        if (refreshIndicator == null)
            showProgress(true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final History[] histories = new API(loginInfo).getHistory(HISTORY_LIMIT, offset, null);

                    // The rows are added on the UI thread, which the table reads them from. A page
                    // asked for before a pull-down emptied the list is dropped.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (offset == tableHistoryAdapter.getData().size())
                            {
                                tableHistoryAdapter.getData().addAll(Arrays.asList(histories));
                                showNoHistory(tableHistoryAdapter.getData().isEmpty());
                                tableHistoryAdapter.notifyDataSetChanged();
                            }

                            if (refreshIndicator != null)
                                refreshIndicator.hide();
                        }
                    });

                    // Hide progress bar
                    showProgress(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showProgress(false);
                    // Without the history there is nothing to show: the error box closes the activity.
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), HistoryActivity.this,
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

    /******************
     * LISTENERS
     ******************/

    /** OnScrollListener used to load the following rows when the last one is reached. */
    private final EndlessOnScrollListener TableHistoryEndlessOnScrollListener = new EndlessOnScrollListener()
    {
        @Override
        public void onReloadingTriggered(int pageNumber, int visibleItems, int totalItems)
        {
            loadHistory(null, totalItems);
        }
    };

    /** OnClickListener offering the invoice of a row with a transaction and, for an international top-up, a claim. */
    private final TableDataClickListener<History> TableHistoryDataClickListener = new TableDataClickListener<History>()
    {
        @Override
        public void onDataClicked (int rowIndex, final History selectedHistory)
        {
            // A row without a transaction (a PIN credit) has no invoice: nothing to offer.
            if (selectedHistory.getTransaction() == null)
                return;

            String[] actions = selectedHistory.isInternationalTopup()
                    ? new String[] {getString(R.string.history_action_invoice), getString(R.string.history_action_claim)}
                    : new String[] {getString(R.string.history_action_invoice)};

            new AlertDialog.Builder(HistoryActivity.this).setItems(actions, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0)
                        ActivityManager.showHistoryInvoiceActivity(HistoryActivity.this, loginInfo, selectedHistory.getTransactionReference());
                    else
                        ActivityManager.showMessagingActivity(HistoryActivity.this, loginInfo, selectedHistory);
                }
            }).show();
        }
    };
}
