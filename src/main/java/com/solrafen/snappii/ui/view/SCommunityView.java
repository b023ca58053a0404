/*
 * Shows a paged list of community questions fetched through a NewSnappiiRequestor, with an Ask
 * button and a tap on a question that opens a form. `createView` sets the requestor and calls
 * `loadQuestions`, which creates a new adapter, resets `page` to 0 and loads the first page.
 * `renderList` then fills the adapter, and the first page's total is recorded. Scrolling to the
 * end asks for the next page while the adapter holds fewer rows than that total and no request is
 * in flight. Every request goes through `loadMore`, which shares the `loading` flag and a progress
 * overlay that covers the view. An explanation dialog appears on the first render of a
 * first-opened tab, or whenever the first page is empty.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddQuestionFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SQuestionsValue;
import com.solrafen.snappii.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Lint's ViewConstructor check is off; this view is built only in code, through a constructor that
 * also takes the control config.
 */
@SuppressLint("ViewConstructor")
public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {
    private QuestionArrayAdapter adapter;
    private View overlay;
    private ListView listView;
    private String controlId;
    private Activity activity;
    private NewSnappiiRequestor requestor;

    /**
     * The zero-based index of the last page requested; reset to 0 on every full reload.
     */
    private int page = 0;
    private int pageSize = 10;
    /**
     * Taken from the first page's result; while it is 0, scrolling never asks for more pages.
     */
    private int totalQuestions = 0;

    /**
     * Set for the duration of each request so that scroll events cannot start a second,
     * overlapping load.
     */
    private boolean loading = false;
    private SQuestionsValue value;

    /**
     * Replaced in `createView` with the stored preference.
     */
    private boolean isFirstTimeOpened = true;

    public SCommunityView(Context context, CommunityControl config) {
        super(context);
        // The context must be an Activity, or the cast throws.
        this.activity = (Activity) context;
        this.controlId = config.getControlId();

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        layoutInflater.inflate(R.layout.community_layout, this, true);

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is in view; for example first 5 plus 6 visible reaches 11
                // total items. More rows must also remain on the server, and no load may be
                // running.
                if (firstVisibleItem + visibleItemCount >= totalItemCount &&
                        adapter != null &&
                        adapter.getCount() < totalQuestions &&
                        !loading) {
                    // The page is advanced before the request. A failed load steps it back, so that
                    // page is asked for again on the next scroll. The rows go to the adapter the
                    // page was asked for, which a reload after a new question replaces.
                    final QuestionArrayAdapter pageAdapter = adapter;
                    page++;
                    SCommunityView.this.loadMore(new AsyncHandler<CommunityQuestionsResult>() {
                        @Override
                        public void onSuccess(CommunityQuestionsResult questions) {
                            // Rows go into the adapter captured for this request, which may no
                            // longer be the one on screen.
                            pageAdapter.addQuestions(questions.getQuestions());
                        }

                        @Override
                        public void onError(Exception e) {
                            // Steps back only if no reload has happened since. After a reload has
                            // reset `page` to 0, a failed page-1 request would otherwise leave
                            // `page` at -1.
                            if (pageAdapter == adapter) {
                                page--;
                            }
                        }
                    });
                }
            }
        });

        SystemButton button = findViewById(R.id.button_question);
        button.setVisibility(config.getDisableAddDiscussions() ? GONE : VISIBLE);
        button.setText(Utils.getLocalString("askButton", "Ask"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean userLoggedIn = false;
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // Logged in means user info is present and is not the EMPTY_USER sentinel, which
                // is compared by identity.
                if (userLoginInfo != null && userLoginInfo != UserLoginInfo.EMPTY_USER) {
                    userLoggedIn = true;
                }
                if (userLoggedIn) {
                    AddQuestionFragment addQuestionFragment = new AddQuestionFragment();
                    addQuestionFragment.setRequestor(requestor);
                    // After a question is added, the list is reloaded from page 0.
                    addQuestionFragment.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            loadQuestions();
                        }
                    });
                    addQuestionFragment.show(activity.getFragmentManager(), "question");
                } else {
                    // A user who is not logged in sees only a message dialog whose OK button
                    // closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added last at full size, so it is drawn over the list
        // and covers all of it; it stays hidden until a load starts.
        overlay = layoutInflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);

        this.addView(overlay, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SQuestionsValue getValue() {
        return value;
    }

    @Override
    public void setValue(SQuestionsValue value) {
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
    public void setSViewListener(SViewListener sViewChangeListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected void renderList(List<CommunityQuestion> communityQuestions) {
        Toast.makeText(getContext(), communityQuestions.size() + " items loaded.",
                Toast.LENGTH_LONG).show();

        // explaining dialog
        if (communityQuestions.isEmpty() || isFirstTimeOpened) {
            // Assumes the control with this id in the app config is a CommunityControl.
            CommunityControl control = (CommunityControl) SnappiiApplication.getConfig().getControlById(controlId);

            String explainCommunityMessage = control.getExplainCommunityMessage();
            // A null or empty configured text falls back to the localized default.
            if (StringUtils.isEmpty(explainCommunityMessage)) {
                explainCommunityMessage = Utils.getLocalString("initialDiscussionExplanationMessage");
            }
            String explainCommunityTitle = control.getExplainCommunityTitle();
            if (StringUtils.isEmpty(explainCommunityTitle)) {
                explainCommunityTitle = Utils.getLocalString("initialDiscussionExplanationTitle");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(explainCommunityMessage)
                    .setTitle(explainCommunityTitle)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);

            builder.show();
            isFirstTimeOpened = false;
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            if (appModule != null) {
                appModule.getAppPrefsProvider().getAppPrefs().setCommunityTabFirstOpened(false);
            }
        }

        adapter.setQuestions(communityQuestions);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public static SView createView(Context context, CommunityControl communityControl, NewSnappiiRequestor requestor) {
        SCommunityView view = new SCommunityView(context, communityControl);
        view.isFirstTimeOpened = isFirstTimeOpenTab();
        // The requestor must be set before `loadQuestions`, because `loadMore` calls it at once.
        view.setRequestor(requestor);
        view.loadQuestions();

        return view;
    }

    /**
     * Returns false when there is no app module, so then only an empty first page shows the
     * explanation dialog.
     */
    private static boolean isFirstTimeOpenTab() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            return appModule.getAppPrefsProvider().getAppPrefs().isCommunityTabFirstOpened();
        } else {
            return false;
        }
    }

    private void fixDateTime(List<CommunityQuestion> questions) {
        // Server dates are parsed as GMT in this US pattern, for example "3/5/2020 4:7:9 PM", then
        // rewritten in place as local datetime strings. A date that fails to parse is logged and
        // left as it is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        dateFormat.setTimeZone(timeZone);
        for (CommunityQuestion question : questions) {
            try {
                Date date = dateFormat.parse(question.getDate());
                question.setDate(DateTimeUtils.convertDateToLocalString(date, DataType.DATETIME));
            } catch (ParseException e) {
                Timber.e(e.getMessage());
            }
        }
    }

    /**
     * Shows the overlay and requests `page` as it stands at call time. On success the dates are
     * localized before `afterLoad` sees them. If `getQuestions` itself throws, the overlay is
     * hidden and `loading` cleared, but `afterLoad` is not called.
     */
    private void loadMore(final AsyncHandler<CommunityQuestionsResult> afterLoad) {
        showOverlay();
        try {
            loading = true;
            requestor.getQuestions(page,
                    new BaseAsyncHandler<CommunityQuestionsResult>() {
                        @Override
                        public void onSuccess(CommunityQuestionsResult result) {
                            fixDateTime(result.getQuestions());

                            afterLoad.onSuccess(result);
                            // Cleared only after `afterLoad` returns, so a scroll event caused by
                            // the new rows cannot start another load in the meantime.
                            loading = false;
                            goneOverlay();
                        }

                        @Override
                        public void onError(final Exception e) {
                            // Cleared before `afterLoad.onError` runs, so the scroll handler's
                            // page step-back happens with loading already off.
                            loading = false;
                            goneOverlay();
                            afterLoad.onError(e);
                        }
                    });
        } catch (Exception e) {
            Timber.e(e);
            goneOverlay();
            loading = false;
        }
    }

    private void loadQuestions() {
        // A new adapter drops every row loaded so far; any page request still in flight writes
        // into the old adapter.
        adapter = new QuestionArrayAdapter(getContext());
        listView.setAdapter(adapter);

        page = 0;

        loadMore(new AsyncHandler<CommunityQuestionsResult>() {
            @Override
            public void onSuccess(CommunityQuestionsResult questions) {
                renderList(questions.getQuestions());
                // On failure the previous total stays in place.
                totalQuestions = questions.getTotal();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showOverlay() {
        this.overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        this.overlay.setVisibility(GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CommunityQuestion question =
                (CommunityQuestion) listView.getAdapter().getItem(position);

        // The form is keyed by this control's id and carries one value under the fixed id
        // "question-item", holding the question's id and text. Pushing it onto the form manager
        // opens it.
        SResponseValue qValue = new SResponseValue();
        qValue.setControlId("question-item");
        qValue.setQuestionId(question.getId());
        qValue.setTextValue(question.getText());

        SFormValue form = new SFormValue(getControlId());
        form.addControlValue(qValue);

        SnappiiApplication.getFormManager().pushForm(form);
    }
}
