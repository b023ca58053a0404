package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.ApiServerRule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.ui.adapters.NotificationsAdapter;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SResponseValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The community and offers views of the sample app against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAndOffersTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private InputHostActivity host;

    @Before
    public void setUp() throws Exception {
        ((AbstractAppModule<?>) SnappiiApplication.getInstance().getAppModule()).setConfig(ConfigTest.readSample());
        host = Robolectric.buildActivity(InputHostActivity.class).setup().get();
    }

    @Test
    public void aLoggedInUserAsksAQuestionAndOpensOne() throws Exception {
        server.signUp("ann@example.com", "secret", "Ann");
        List<Object> posted = new ArrayList<>();
        new NewSnappiiRequestor().addQuestion("Is the coating waterproof?", collect(posted));
        waitFor(() -> !posted.isEmpty());
        SCommunityView community = (SCommunityView) host.show((View) SCommunityView.createView(host,
                (CommunityControl) SnappiiApplication.getConfig().getControlById("people-community"), new NewSnappiiRequestor()));
        ListView list = community.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("1 items loaded.", ShadowToast.getTextOfLatestToast());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Community", shadowOf(explanation).getTitle());
        explanation.dismiss();

        community.findViewById(R.id.button_question).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) host.getFragmentManager().findFragmentByTag("question");
        AlertDialog askDialog = (AlertDialog) ask.getDialog();
        ((EditText) shadowOf(askDialog).getView()).setText("Which primer?");
        askDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse("explained again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Which primer?", ((CommunityQuestion) list.getAdapter().getItem(0)).getText());

        community.onItemClick(list, null, 0, 0);
        SValue opened = SnappiiApplication.getFormManager().getCurrentValue().getValues().get(0);
        assertEquals("question-item", opened.getControlId());
        assertEquals("Which primer?", ((SResponseValue) opened).getTextValue());
    }

    @Test
    public void aGuestIsAskedToLogInBeforeAsking() {
        SCommunityView community = (SCommunityView) host.show((View) SCommunityView.createView(host,
                (CommunityControl) SnappiiApplication.getConfig().getControlById("people-community"), new NewSnappiiRequestor()));
        ShadowAlertDialog.reset();
        community.findViewById(R.id.button_question).performClick();
        assertNull(host.getFragmentManager().findFragmentByTag("question"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void offersShowUnreadDotsAndAnOpenedOfferIsMarkedRead() throws Exception {
        server.write("apps/1001.json", "{\"offers\": [{\"id\": 5, \"text\": \"10% off paint\"}, {\"id\": 6, \"text\": \"Free delivery\"}]}");
        server.signUp("ann@example.com", "secret", "Ann");
        SNotificationView offers = (SNotificationView) host.show((View) SNotificationView.createView(host,
                (NotificationsControl) SnappiiApplication.getConfig().getControlById("people-offers")));
        RecyclerView list = offers.findViewById(R.id.notification_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("10% off paint", ((TextView) row.findViewById(R.id.notification_item_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification_item_dot).getVisibility());

        row.performClick();
        assertEquals("notification-item", SnappiiApplication.getFormManager().getCurrentValue().getValues().get(0).getControlId());
        List<List<SDealValue>> deals = new ArrayList<>();
        waitFor(() -> {
            NewSnappiiRequestor.getSharedInstance().getNotifications(0, collect(deals));
            return !deals.isEmpty() && !deals.get(deals.size() - 1).get(0).isUnread();
        });
        assertTrue(deals.get(deals.size() - 1).get(1).isUnread());
    }

    @Test
    public void theNextPagesFooterRowIsInsertedAndRemovedAfterTheLastItem() {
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

    /** A handler that adds each result to the list. */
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
