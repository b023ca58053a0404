/*
 * Drives the community questions list and the offers list on the people tab through the ContentApp
 * rule, which starts the app, opens views, logs a user in and waits on conditions. app.own seeds a
 * server list from a count and a format string, and must be called before app.start(). Questions
 * appear in a ListView, and offers in a RecyclerView whose NotificationsAdapter adds a footer row
 * while the next page loads. The questions() and offers() helpers open the tab and block until the
 * first page has arrived, so the assertions after them see loaded rows.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.ui.adapters.NotificationsAdapter;
import com.solrafen.snappii.values.SDealValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The people tab of the sample app: community questions and offers from the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAndOffersTest {

    @Rule
    public final ContentApp app = new ContentApp();

    /**
     * Returns the live list rather than a snapshot, so later waits can watch its adapter count
     * grow.
     */
    private ListView questions() throws Exception {
        ListView list = app.open("tab-people", SCommunityView.class).findViewById(R.id.list);
        ContentApp.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void theAppsQuestionsAreListedWithTheirAnswerCountsAndExplainedOnce() throws Exception {
        app.start();
        ListView list = questions();
        // The toast counts the two questions in the default data, and the dialog titled
        // "Community" is the explanation shown on a first visit.
        assertEquals("2 items loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("Community", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Row 1 is bound through getView with no convert view, so its text can be read without
        // laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ann", text(row, R.id.txt_question_item_user));
        assertEquals("Which primer works on galvanized steel?", text(row, R.id.txt_question_item_text));
        assertEquals("Responses: 2", text(row, R.id.txt_question_item_responses));
    }

    @Test
    public void questionDatesAreShownInTheDevicesLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // The locale is set before start so that dates are formatted while the questions load;
            // the Japanese format begins with the year and a slash. The finally block restores the
            // locale for other tests.
            Locale.setDefault(Locale.JAPAN);
            app.start();
            String date = ((CommunityQuestion) questions().getAdapter().getItem(0)).getDate();
            assertTrue(date, date.startsWith(Calendar.getInstance().get(Calendar.YEAR) + "/"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aGuestIsAskedToLogInAndAUserAsksAQuestion() throws Exception {
        app.start();
        ListView list = questions();
        SCommunityView community = app.find(SCommunityView.class);
        // The explanation is dismissed first, so the next latest dialog is the login prompt, and
        // the final check can tell whether the explanation came back.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        community.findViewById(R.id.button_question).performClick();
        // A guest gets no "question" dialog fragment, only a message asking them to log in.
        assertNull(app.main.getFragmentManager().findFragmentByTag("question"));
        assertEquals("Please log in first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        app.logIn("ann@example.com");
        community.findViewById(R.id.button_question).performClick();
        ContentApp.waitFor(() -> app.main.getFragmentManager().findFragmentByTag("question") != null);
        AlertDialog ask = (AlertDialog) ((DialogFragment) app.main.getFragmentManager().findFragmentByTag("question")).getDialog();
        ((EditText) shadowOf(ask).getView()).setText("Is the coating waterproof?");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The posted question makes three rows and is placed first, at position 0.
        ContentApp.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Is the coating waterproof?", ((CommunityQuestion) list.getAdapter().getItem(0)).getText());
        // The latest dialog is still the dismissed explanation, so it not showing means the reload
        // did not explain the tab again.
        assertFalse("explained again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aTappedQuestionOpensWithItsAnswers() throws Exception {
        app.start();
        ListView list = questions();
        // Tapping row 1 puts a "question-item" value in the form manager and opens SResponsesView.
        // Its child 0 holds the question text, and each child after that is one answer, so three
        // children match the "Responses: 2" shown in the list row.
        list.performItemClick(null, 1, 1);
        assertEquals("question-item", SnappiiApplication.getFormManager().getCurrentValue().getValues().get(0).getControlId());
        SResponsesView question = app.find(SResponsesView.class);
        ContentApp.waitFor(() -> question.getChildCount() == 3);
        assertEquals("Which primer works on galvanized steel?", ((TextView) question.getChildAt(0)).getText().toString());
        assertEquals("An etching primer.", text(question.getChildAt(1), R.id.txt_response_item_text));
        assertEquals("Bob", text(question.getChildAt(1), R.id.txt_response_item_user));
    }

    @Test
    public void questionsArePagedAsTheUserScrollsDown() throws Exception {
        // 25 seeded questions, with the first page holding 20; selecting row 19 and laying out the
        // list reaches the end, which loads the remaining 5.
        app.own("questions", 25, "{\"user\": \"Ann\", \"text\": \"Question %d\"}");
        app.start();
        ListView list = questions();
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        ContentApp.layout(list);
        ContentApp.waitFor(() -> list.getAdapter().getCount() == 25);
    }

    @Test
    public void aGuestSeesTheOffersWithoutUnreadDots() throws Exception {
        app.start();
        RecyclerView list = offers();
        assertEquals("10% off roofing felt this week", text(list.getChildAt(0), R.id.notification_item_title));
        // A guest's rows hide the unread dot; after logIn the same first offer shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notification_item_dot).getVisibility());
    }

    @Test
    public void aUserOpensAnUnreadOfferWhichIsMarkedReadAndLinksToItsPage() throws Exception {
        app.start();
        app.logIn("ann@example.com");
        RecyclerView list = offers();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_item_dot).getVisibility());
        list.getChildAt(0).performClick();

        SNotificationItemView offer = app.find(SNotificationItemView.class);
        assertEquals("10% off roofing felt this week", text(offer, R.id.txt_notification_text));
        Button link = offer.findViewById(R.id.txt_notification_url);
        // The label is kept to 40 characters at most, but a click still opens the full address,
        // including its query.
        assertTrue(link.getText().length() <= 40 && link.getText().toString().startsWith("See more at "));
        link.performClick();
        assertEquals(Uri.parse("http://www.example.com/offers/felt?id=1"), shadowOf(app.main).getNextStartedActivity().getData());

        List<List<SDealValue>> deals = new ArrayList<>();
        // Page 0 is fetched again on each poll until the first offer comes back read; the second
        // offer is still unread, so only the opened offer was marked.
        ContentApp.waitFor(() -> {
            NewSnappiiRequestor.getSharedInstance().getNotifications(0, collect(deals));
            return !deals.isEmpty() && !deals.get(deals.size() - 1).get(0).isUnread();
        });
        assertTrue(deals.get(deals.size() - 1).get(1).isUnread());
    }

    @Test
    public void offersArePagedByFiftyAsTheUserScrollsDownAndAPullMeanwhileStops() throws Exception {
        // 60 seeded offers, 50 per page. After the scroll, the loop runs main-thread tasks one at
        // a time, at most 100, until the count leaves 50, which happens when the footer row is
        // added.
        app.own("offers", 60, "{\"id\": %d, \"text\": \"Offer\"}");
        app.start();
        RecyclerView list = offers();
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();  // up to the next page's request and its footer row
        }
        SwipeRefreshLayout pull = app.find(SNotificationView.class);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertFalse(pull.isRefreshing());
        ContentApp.waitFor(() -> list.getAdapter().getItemCount() == 60);
    }

    @Test
    public void theNextPagesFooterRowIsInsertedAndRemovedAfterTheLastItem() {
        // The adapter is tested on its own, with an observer that records each insert or removal
        // as sign, start and count. The trace is: two items at 0 (+0,2), the footer at 2 (+2,1),
        // the footer removed from 2 (-2,1), then the next two items at 2 (+2,2). So the footer
        // sits after the last item and is gone before the new items are appended.
        NotificationsAdapter adapter = new NotificationsAdapter();
        List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                changes.add("-" + start + "," + count);
            }
        });
        List<SDealValue> page = new Gson().fromJson("[{\"id\": 1}, {\"id\": 2}]", new TypeToken<List<SDealValue>>() {}.getType());
        adapter.addItems(page);
        adapter.showProgressView();
        adapter.hideProgressView();
        adapter.addItems(page);
        assertEquals("[+0,2, +2,1, -2,1, +2,2]", changes.toString());
    }

    /**
     * The layout call is needed because the RecyclerView has no child rows for getChildAt to
     * return until it has been laid out.
     */
    private RecyclerView offers() throws Exception {
        RecyclerView list = app.open("tab-people", SNotificationView.class).findViewById(R.id.notification_list);
        ContentApp.waitFor(() -> list.getAdapter().getItemCount() > 0);
        ContentApp.layout(list);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Appends each successful result to the list. Errors are ignored, so a failed fetch leaves the
     * list as it was and the polling loop simply calls again.
     */
    private static <T> AsyncHandler<T> collect(List<? super T> results) {
        return new AsyncHandler<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(Exception e) {
            }
        };
    }
}
