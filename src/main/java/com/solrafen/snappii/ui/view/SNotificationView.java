/*
 * Pull-to-refresh list of deals, loaded from the server fifty at a time. createView must be used,
 * since init inflates the layout and wires the adapter, the scroll listener and the refresh
 * callbacks, then starts the first load. loadData allows one request at a time. Each request is an
 * INITIAL load with the centre spinner, a RELOAD from a pull, or a NEXT_PAGE with a footer
 * spinner, which starts when the list is scrolled to its end. Responses go to dataLoaded or error,
 * and currentPage records the last page that loaded. Tapping an unread deal marks it read on the
 * server for a known user, then pushes a form holding the deal.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.MarkDealAsReadCommand;
import com.solrafen.snappii.network.responses.SuccessResponse;
import com.solrafen.snappii.ui.adapters.NotificationsAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class SNotificationView extends SwipeRefreshLayout
        implements SwipeRefreshLayout.OnChildScrollUpCallback,
                NotificationsAdapter.ItemListener,
                SView<SValue> {

    private RecyclerView recyclerView;
    // NotificationsAdapter
    private NotificationsAdapter adapter;
    // Loading indicator
    private ContentLoadingProgressBar progressBar;
    private TextView emptyTextView;
    private ViewGroup emptyLayout;

    private String controlId;

    /**
     * Set before each request and cleared in both callbacks, so overlapping scrolls, pulls and
     * retries cannot start a second request.
     */
    private boolean isLoading = false;
    /**
     * -1 means no page has loaded yet; failed INITIAL and RELOAD loads set it back to -1.
     */
    private int currentPage = -1;

    /**
     * -1 means no user: unread dots are hidden and tapped deals are not marked read.
     */
    private int userId = -1;

    public SNotificationView(Context context) {
        super(context);
    }

    /**
     * Requires a NotificationsControl and performs the first load, so it runs once, from
     * createView.
     */
    private void init(NotificationsControl notificationsControl) {
        userId = SnappiiApplication.getInstance().getUserInfo().getID();
        controlId = notificationsControl.getControlId();

        LayoutInflater.from(getContext()).inflate(R.layout.notification_view_layout, this);

        // Prepare list view
        recyclerView = findViewById(R.id.notification_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Adapter
        adapter = new NotificationsAdapter();
        adapter.setShowDot(userId != -1);
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                            // Assumes 50 items per page: after pages 0 and 1 give 100 items,
                            // floor(100 / 50) = 2 exceeds currentPage 1 and page 2 is requested;
                            // if page 2 returns 20, floor(120 / 50) = 2 is not above 2 and no
                            // further request follows.
                            int nextPage =
                                    (int)
                                            Math.floor(
                                                    recyclerView.getLayoutManager().getItemCount()
                                                            / 50.0);
                            if (nextPage > currentPage) {
                                // Posting defers the load, so adapter changes such as
                                // showProgressView do not happen inside the RecyclerView scroll
                                // callback.
                                new Handler()
                                        .post(() -> loadData(LoadType.NEXT_PAGE, nextPage));
                            }
                        }
                    }
                });

        // Prepare progress bar and empty view.
        progressBar = findViewById(R.id.content_progress_bar);
        emptyLayout = findViewById(R.id.empty_view);
        emptyTextView = findViewById(R.id.empty_text);
        Button retryButton = findViewById(R.id.retry_btn);
        // Retry starts again from page 0 with the centre spinner.
        retryButton.setOnClickListener(
                v -> {
                    loadData(LoadType.INITIAL, 0);
                });
        retryButton.setText("Retry");

        // A pull reloads page 0 and replaces the list when it arrives.
        this.setOnRefreshListener(() -> loadData(LoadType.RELOAD, 0));
        // Lets this view decide, through canChildScrollUp, when a pull may start refreshing.
        this.setOnChildScrollUpCallback(this);

        // Load Data
        loadData(LoadType.INITIAL, 0);
    }

    private void loadData(final LoadType loadType, final int pageNumber) {
        if (isLoading) {
            // A pull while another load runs is dropped, and its spinner stopped.
            if (loadType == LoadType.RELOAD) {
                setRefreshing(false);
            }
            return;
        }
        // Set synchronously, before the request is issued, so a second call in the same frame is
        // refused.
        isLoading = true;

        switch (loadType) {
            case RELOAD:
                // The pull spinner already shows progress, so both other indicators are hidden.
                progressBar.hide();
                adapter.hideProgressView();
                break;

            case INITIAL:
                // The empty or error panel is hidden while the first page loads, and the retry
                // button sits inside it.
                emptyLayout.setVisibility(View.GONE);
                progressBar.show();
                adapter.hideProgressView();
                break;

            case NEXT_PAGE:
                progressBar.hide();
                // Only paging shows the adapter's footer spinner.
                adapter.showProgressView();
                break;
        }

        NewSnappiiRequestor.getSharedInstance()
                .getNotifications(
                        pageNumber,
                        new AsyncHandler<List<SDealValue>>() {
                            @Override
                            public void onSuccess(List<SDealValue> response) {
                                dataLoaded(response, loadType);
                                // currentPage advances only on success, so a failed next page is
                                // requested again on the next scroll to the end.
                                currentPage = pageNumber;
                                isLoading = false;
                            }

                            @Override
                            public void onError(Exception error) {
                                error(error, loadType);
                                isLoading = false;
                            }
                        });
    }

    private void error(Exception error, LoadType loadType) {
        Timber.e(error);

        switch (loadType) {
            case RELOAD:
                setRefreshing(false);
                // A failed reload drops the list and resets paging, just like a failed first load.
                currentPage = -1;
                adapter.clearItems();
                showMessage(true);
                break;

            case INITIAL:
                progressBar.hide();
                currentPage = -1;
                adapter.clearItems();

                showMessage(true);
                break;

            case NEXT_PAGE:
                // A failed next page keeps the items already shown and only removes the footer
                // spinner.
                adapter.hideProgressView();
                break;
        }
    }

    private void showMessage(boolean errorOccurred) {
        String message =
                errorOccurred
                        ? "Something went wrong."
                        : Utils.getLocalString(
                                "offersNoneAvailableMessage", "No offers currently available.");

        emptyTextView.setText(message);

        // Hides the list; addItems makes it visible again when data arrives.
        recyclerView.setVisibility(View.GONE);
        progressBar.hide();
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(View view, int position, SDealValue value) {
        // Only unread deals, and only when a user is known, send the mark-read command.
        if (value.isUnread() && userId != -1) {

            String url = SnappiiApplication.getInstance().getProcessorUrl();
            MarkDealAsReadCommand command =
                    new MarkDealAsReadCommand.Builder(url)
                            .setDealId(value.getId())
                            .setAppId(SnappiiApplication.getConfig().getAppId())
                            .setUserId(userId)
                            .setDeviceId(Utils.getDeviceId())
                            .build();

            // Fire and forget: the request runs on the io scheduler and its result is only logged
            // on the main thread, so opening the deal does not wait for it.
            SnappiiApiClient.getInstance()
                    .execute(command)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (SuccessResponse successResponse) ->
                                    Timber.d(successResponse.getData()),
                            Timber::e);
        }

        // Gives the deal the fixed id that SNotificationItemView reports as its own.
        value.setControlId("notification-item");

        // The pushed form is named after this view's control id and holds the single deal value.
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);

        // Push form
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    private void dataLoaded(List<SDealValue> results, LoadType loadType) {
        switch (loadType) {
            case RELOAD:
                setRefreshing(false);
                // Reload replaces the list instead of appending to it.
                adapter.clearItems();
                addItems(results);
                break;

            case INITIAL:
                progressBar.hide();
                adapter.clearItems();
                addItems(results);
                break;

            case NEXT_PAGE:
                adapter.hideProgressView();
                // An empty next page adds nothing and shows no message, unlike INITIAL and RELOAD.
                if (results != null && !results.isEmpty()) {
                    adapter.addItems(results);
                }
                break;
        }
    }

    protected void addItems(List<SDealValue> dealValues) {
        if (dealValues != null && !dealValues.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.addItems(dealValues);
        } else {
            // Null or empty results show the "no offers" message, not the error text.
            showMessage(false);
        }
    }

    /**
     * @param context - current context.
     * @return - returns notification view element.
     */
    public static SView createView(Context context, NotificationsControl notificationsControl) {
        SNotificationView view = new SNotificationView(context);
        view.init(notificationsControl);
        return view;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SValue getValue() {
        // The list carries no form value, so getValue is null and setValue does nothing.
        return null;
    }

    @Override
    public void setValue(SValue value) {
        /* Do nothing */
    }

    @Override
    public void setSViewListener(SViewListener listener) {}

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // -1 asks whether the list can scroll toward its top; a pull refreshes only when it
        // cannot.
        return recyclerView.canScrollVertically(-1);
    }

    /**
     * Picks the progress indicator at the start of a load and the cleanup in dataLoaded and error.
     */
    enum LoadType {
        INITIAL,
        RELOAD,
        NEXT_PAGE
    }
}
