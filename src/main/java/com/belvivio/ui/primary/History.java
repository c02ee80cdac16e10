/*
 * Shows the capture history of one content item, whose ID and name come from the launching
 * intent's extras. onCreate builds the list and pull-to-refresh, then fetchCaptureHistory loads
 * the first page through CaptureHistory, fills HistoryAdapter and asks for more pages while the
 * response carries a paging resource. Later pages load when the NestedScrollView is scrolled near
 * the list's bottom. The shared flags loading, success and error gate scroll paging and decide
 * what the single extra list row shows: a footer spinner, a loading message, an error with retry,
 * or an empty notice.
 */
package com.belvivio.ui.primary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivio.api.media.CaptureHistory;
import com.belvivio.models.ConclaveLog;
import com.belvivio.ui.layout_management.DividerItemDecoration;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.FooterViewHolder;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.TimestampManager;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class History extends BaseConclaveActivity {

    /**
     * Latest response from any page request; its paging resource decides whether another page can
     * be asked for, and pageFileActions builds the next request from it.
     */
    CaptureHistory.CaptureHistoryResponse fileActions;
    /**
     * Created in onCreate before setupRecyclerView, which hands this same instance to the list.
     */
    LinearLayoutManager layoutManager;

    private HistoryAdapter contentAdapter;

    private RecyclerView contentList;
    private LinearLayoutManager contentLinearLayout;
    private SwipeRefreshLayout swipeContainer;
    private NestedScrollView nestedScroll;
    private Toolbar toolbar;
    private String contentName,
            contentID;
    /**
     * loading true lets a scroll start a page request, and it is cleared while one runs. success
     * and error choose the empty row's text.
     */
    private boolean loading = true,
            success = false,
            error = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads contentID, which the fetch needs, and contentName, used for the toolbar subtitle
        // and the empty notice.
        getExtras();
        setContentView(R.layout.view_history);

        layoutManager = new LinearLayoutManager(this);

        // The fetch callbacks use contentAdapter and swipeContainer, so the list and refresh
        // layout are set up before fetchCaptureHistory runs.
        setupRecyclerView();
        setupSwipeRefresh();
        fetchCaptureHistory();

        setupToolbar();
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentID = extras.getString("contentID");
            contentName = extras.getString("contentName");
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow takes the same path as the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        Bundle extras = getIntent().getExtras();
        // A screen opened with an uploadUri extra goes on to RecentConversations; otherwise the
        // default back handling runs.
        if (extras != null && extras.containsKey("uploadUri")) {
            Intent returnIntent = new Intent(this, RecentConversations.class);
            startActivity(returnIntent);
        }
        else {
            super.onBackPressed();
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Capture History");
        getSupportActionBar().setSubtitle(contentName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupRecyclerView() {
        contentList = (RecyclerView) findViewById(R.id.content);
        contentList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null), true, false));

        // Scrolling is left to the enclosing NestedScrollView, whose scroll changes drive paging
        // in initializePagingListener.
        contentList.setNestedScrollingEnabled(false);
        contentList.setHasFixedSize(true);

        contentLinearLayout = layoutManager;
        contentList.setLayoutManager(contentLinearLayout);

        contentAdapter = new HistoryAdapter();
        contentList.setAdapter(contentAdapter);

        nestedScroll = (NestedScrollView) findViewById(R.id.nested_scroll);
    }

    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-runs the first-page fetch, which replaces the list instead of
                // appending to it.
                fetchCaptureHistory();
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Each page response replaces the stored one, so the next page request starts from the newest
     * paging resource.
     */
    private void updateCollection(CaptureHistory.CaptureHistoryResponse history) {
        fileActions = history;
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView action;
        private TextView modifiedDate;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            action = (TextView) itemView.findViewById(R.id.action);
            modifiedDate = (TextView) itemView.findViewById(R.id.modified_date);
        }

        /**
         * Fills the row with the event's action text and its formatted absolute time.
         */
        public void setItem(ConclaveLog historyEntry) {
            action.setText(historyEntry.getAction());
            modifiedDate.setText(historyEntry.getModifiedTime());
        }
    }

    private void fetchCaptureHistory() {

        // Starts a first-page request for contentID; the result arrives in success or error below.
        new CaptureHistory(contentID){

            @Override
            public void success(CaptureHistory.CaptureHistoryResponse history) {

                success = true;
                loading = false;
                swipeContainer.setRefreshing(false);

                updateCollection(history);

                // isPaging false makes addContent drop the old rows, so a refresh does not
                // duplicate entries.
                contentAdapter.addContent(history.getEvents(), false);
                contentAdapter.notifyDataSetChanged();

                // Asks for the next page at once when one exists, without waiting for the user to
                // scroll.
                if (!history.getPagingResource().isEmpty()) {
                    pageFileActions();
                }

                // Added after each successful first load; a later refresh sets a new listener in
                // place of the old one.
                initializePagingListener();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                success = false;
                error = true;
                swipeContainer.setRefreshing(false);
                // Rebinding makes the empty row show the error text and the Retry button.
                contentAdapter.notifyDataSetChanged();

            }

        };
    }

    private void initializePagingListener() {
        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Window height plus scroll offset gives how far down the content the view
                // reaches.
                Display display = getWindowManager().getDefaultDisplay();
                int stageHeight = display.getHeight();

                int currentHeight = stageHeight + scrollY;
                int maximumHeight = contentList.getHeight();

                // Example: display height 1920 and scrollY 600 give 2520; with a list height of
                // 2500 a page is requested. The loading check stops a second request while one
                // runs.
                if (currentHeight >= maximumHeight && loading && !fileActions.getPagingResource().isEmpty()) {
                    pageFileActions();
                    loading = false;
                }

            }
        });
    }

    private void pageFileActions() {
        if (!fileActions.getPagingResource().isEmpty()) {
            // The next page request is built from the previous response rather than from
            // contentID.
            new CaptureHistory(fileActions) {

                @Override
                public void success(CaptureHistory.CaptureHistoryResponse history) {
                    updateCollection(history);
                    // Hides the footer spinner before the new rows are shown.
                    contentAdapter.setIsLoadingPage(false);
                    contentAdapter.addContent(history.getEvents(), true);
                    contentAdapter.notifyDataSetChanged();
                    // Allows scrolling to request the following page again.
                    loading = true;
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    //failed to get paged
                }

            };
        }
    }

    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Event rows only; getItemCount adds one row for the footer or the empty state.
         */
        private List<ConclaveLog> items = new ArrayList<>();
        /**
         * Both differ from 0, the type super.getItemViewType returns for ordinary event rows.
         */
        private final int EMPTY_VIEW = 10,
        FOOTER = 8;
        private boolean isLoading = false;

        HistoryAdapter() {

        }

        public void setIsLoadingPage(boolean isLoading) {
            this.isLoading = isLoading;
        }

        /**
         * Keys are timestamps and values action texts; LinkedHashMap keeps the response's order. A
         * non-paging call with rows present starts a new list; every other call appends. Each key
         * is turned into an absolute time string for display.
         */
        public void addContent(LinkedHashMap<Long, String> logs, boolean isPaging) {
            if (items.size() > 0 && !isPaging) {
                items = new ArrayList<>();
            }

            for (long key : logs.keySet()) {
                ConclaveLog log = new ConclaveLog(logs.get(key), TimestampManager.getAbsoluteTimeString(key).toString());
                items.add(log);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder holder;
            View itemLayoutView;

            // Chooses a layout and holder from the type set by getItemViewType.
            if (viewType == FOOTER) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_footer, viewGroup, false);
                holder = new FooterViewHolder(itemLayoutView);
            }
            else if (viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            }
            else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_history, viewGroup, false);
                holder = new HistoryViewHolder(itemLayoutView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            // The size check keeps items.get from running on an empty list.
            if (viewHolder instanceof HistoryViewHolder && items.size() > 0) {

                ConclaveLog item = items.get(i);
                ((HistoryViewHolder) viewHolder).setItem(item);

            }
            else if (viewHolder instanceof FooterViewHolder) {
                // The footer spinner shows only while the adapter is flagged as loading a page.
                if (this.isLoading) {
                    ((FooterViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
                else {
                    ((FooterViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                }
            }
            else if (viewHolder instanceof EmptyViewHolder) {

                // With no rows, the one extra row shows an error with Retry, the content name with
                // a calendar icon after a successful load, or a loading spinner otherwise.
                if (error) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading history");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing both flags makes the empty row fall back to the loading
                            // spinner while the fetch runs again.
                            error = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchCaptureHistory();
                        }
                    });
                }
                else if (success) {
                    ((EmptyViewHolder) viewHolder).setEmptyIcon(new IconicsDrawable(History.this, CommunityMaterial.Icon.cmd_calendar_clock).colorRes(R.color.icon_tint).sizeDp(65));
                    ((EmptyViewHolder) viewHolder).emptyList.setText(contentName);
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                }
                else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: no items gives a count of 1, so position 0 is EMPTY_VIEW. With 3 items the
            // count is 4, position 3 is FOOTER, and positions 0 to 2 are event rows.
            if (items.size() == 0) {
                return EMPTY_VIEW;
            }
            else if (position == (getItemCount() - 1)) {
                return FOOTER;
            }
            else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer when items exist and the empty-state row when none do.
            return items.size() + 1;
        }
    }
}
