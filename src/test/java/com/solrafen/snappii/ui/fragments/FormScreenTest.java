/*
 * Robolectric tests that drive the form screens through the tab activity. Before each test a local
 * API server is started on a temporary folder and the activity is launched; after each test the
 * current activity is torn down and the server stopped. Tests reach the form fragment by its
 * "mainFragment" tag and find controls by control id through a recursive view search. They trigger
 * menu items by preparing a fake menu and handing the item to the fragment. Work that finishes
 * later is awaited with waitFor, which sleeps and advances the main looper. Results are read from
 * files under the folder's submissions directory, from the local database through its DAOs, and
 * from dialog and toast shadows.
 */
package com.solrafen.snappii.ui.fragments;

import static com.solrafen.snappii.ContentApp.selectSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormDraftRecord;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.InputApp;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The form screens of the sample app (tab-report, site-form, tab-lists) from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    /**
     * A new folder per test serves as the server's root. Tests treat a missing submissions
     * directory under it as proof that nothing was stored.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> controller;

    @Before
    public void start() throws Exception {
        // The server is started before the activity is launched, and stop() destroys the activity
        // before stopping the server.
        server = AppStart.startServer(data.getRoot());
        controller = AppStart.start();
    }

    @After
    public void stop() {
        // Tests that reload or recreate the screen replace controller, so this tears down
        // whichever activity is current.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void menuLoginsLoginFormLogsInAfterAWrongPasswordAndStoresNoSubmission() throws Exception {
        // The signed-up user's id is kept to compare with the logged-in user once the login
        // succeeds.
        int ann = ContentApp.signUp("ann@example.com").getID();
        // The activity's login menu item opens the login form. The form appears later, so it is
        // polled for rather than asserted at once.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
        waitFor(() -> "login-form".equals(form().getControlId()));
        // A wrong password must leave the login form in place with the error toast shown. Only the
        // second attempt logs in.
        logIn("wrong");
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("login-form", form().getControlId());
        logIn("secret");
        waitFor(() -> SnappiiApplication.getInstance().getUserInfo().getID() == ann);
        // A successful login finishes the activity. No submissions directory is created, so the
        // login form itself stores no submission.
        assertTrue("the app reloads", controller.get().isFinishing());
        assertFalse(new File(data.getRoot(), "submissions").exists());
    }

    @Test
    public void withEnforcedRegistrationALoggedOutSubmitKeepsADraftThatIsSentAfterTheLogin() throws Exception {
        // The report is already filled and the user exists, so Submit here is a logged-out submit
        // that opens the login form.
        int ann = enforceRegistration();
        menu(101);
        waitFor(() -> "login-form".equals(form().getControlId()));
        // Its sign-up button opens the sign-up form.
        tap("login-signup");
        assertEquals("signup-form", form().getControlId());
        // Back from the sign-up form must lead back to the login form before the login.
        controller.get().onBackPressed();
        waitFor(() -> "login-form".equals(form().getControlId()));
        logIn("secret");
        sentOnceAfterTheReload(ann);
    }

    @Test
    public void withEnforcedRegistrationTheLoginDialogSendsTheDraftAfterTheReload() throws Exception {
        int ann = enforceRegistration();
        // With no default login form id, Submit opens the login dialog fragment tagged "dialog"
        // instead of a login form.
        ReflectionHelpers.setField(SnappiiApplication.getConfig(), "defaultLoginFormId", null);
        menu(101);
        // The dialog's own email and password fields are filled directly, and its login button is
        // clicked.
        View login = ((LoginFragment) controller.get().getFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) login.findViewById(R.id.txt_login_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.txt_login_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        sentOnceAfterTheReload(ann);
    }

    /** A paid subscription that enforces registration, a user at the server, the report filled; the user's id. */
    private int enforceRegistration() throws Exception {
        // Config fields are replaced by reflection. The purchase config is parsed by Gson from
        // JSON that sets only enforceRegistration.
        ReflectionHelpers.setField(SnappiiApplication.getConfig(), "purchaseConfig",
                new com.google.gson.Gson().fromJson("{\"enforceRegistration\": true}", PurchaseConfig.class));
        PurchasesInfo paid = new PurchasesInfo();
        paid.addPurchase(new Purchase("subs", "{\"productId\": \"monthly\"}"));
        SnappiiApplication.getInstance().setPurchasesInfo(paid);
        int ann = ContentApp.signUp("ann@example.com").getID();
        // The report is filled before any login, so the logged-out submit in the calling tests has
        // data to keep as a draft.
        fill();
        return ann;
    }

    /** The login reloads the app; the reload's screen, not the finished one, sends the draft once. */
    private void sentOnceAfterTheReload(int user) throws Exception {
        // The finished activity's next started intent is the reload. The old activity is
        // destroyed, then that intent is launched as the new screen.
        waitFor(controller.get()::isFinishing);
        Intent reload = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        // Nothing may be sent before the reload; only the new screen submits.
        assertFalse(new File(data.getRoot(), "submissions").exists());
        controller = AppStart.start(reload);
        // The form submits as it opens again: it asks for the report's format.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Format 1 is PDF in the table on submit().
        chooseFormat(1);
        // The first submission of the report appears at this path, the same file that sent()
        // reads.
        waitFor(new File(data.getRoot(), "submissions/1001/1.json")::exists);
        String sent = new String(Files.readAllBytes(new File(data.getRoot(), "submissions/1001/1.json").toPath()));
        // The stored JSON must hold the filled project name and the logged-in user's id as a
        // quoted string.
        assertTrue(sent.contains("Bridge") && sent.contains("\"userId\":\"" + user + "\""));
        // The draft is deleted once sent, and exactly one JSON file exists, so the draft was sent
        // only once.
        waitFor(() -> drafts() == 0);
        assertEquals(1, new File(data.getRoot(), "submissions/1001").list((dir, name) -> name.endsWith(".json")).length);
    }

    /**
     * Types both fields into the current form, then taps 101 (Submit), which on the login form
     * sends the credentials.
     */
    private void logIn(String password) {
        type(form(), "login-email", "ann@example.com");
        type(form(), "login-password", password);
        menu(101);
    }

    @Test
    public void aTableRowComesBackFromItsFormAppendedAndAnEditReplacesIt() {
        // Opens the site form, then its site-items table's button opens the row form, where one
        // item is typed.
        tap("project-add-site");
        tap("site-items");
        type(form(), "site-item", "Cable");
        // 103 saves the row form. The test then waits until the screen is the site form again with
        // one row in its table.
        menu(103);
        waitFor(() -> "site-form".equals(form().getControlId()) && siteItems().getRows().size() == 1);
        // The table's add button is found. The view just before it in the same parent holds the
        // rows, and clicking its first child opens row 0 for editing.
        View add = find(find(form(), "site-items"), android.widget.Button.class);
        ((ViewGroup) ((ViewGroup) add.getParent()).getChildAt(((ViewGroup) add.getParent()).indexOfChild(add) - 1)).getChildAt(0).performClick();
        idle(0);
        type(form(), "site-item", "Pipe");
        menu(103);
        // An edit must replace row 0's value instead of appending, so the table still has exactly
        // one row.
        waitFor(() -> "site-form".equals(form().getControlId())
                && "Pipe".equals(siteItems().getRows().get(0).getValueByControlId("site-item").getTextValue()));
        assertEquals(1, siteItems().getRows().size());
    }

    private STableInputValue siteItems() {
        // The table's value is read from the form's value tree by control id, not from its views.
        return (STableInputValue) form().getValue().getValueByControlId("site-items");
    }

    @Test
    public void thePdfTabsToolbarItemSwitchesItBetweenPdfAndForm() {
        // The tab-pdf tab has a custom toolbar item, found by group 1000, whose title names the
        // view it switches to: "FORM" while the PDF is shown.
        new TabChanger().changeTab("tab-pdf", controller.get());
        idle(0);
        MenuItem toForm = customItem();
        assertEquals("FORM", toForm.getTitle());
        // Selecting the item shows the form, so a freshly prepared menu now offers "PDF".
        fragment().onOptionsItemSelected(toForm);
        idle(0);
        assertEquals("PDF", customItem().getTitle());
    }

    private MenuItem customItem() {
        // A new fake menu is prepared on every call, so the item reflects the fragment's current
        // state. Returns null when no item is in group 1000.
        RoboMenu menu = new RoboMenu(controller.get());
        fragment().onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 1000) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void eachCustomSubMenuKeepsItsOwnItemsAndIsRebuiltOnEachPrepare() {
        // Two custom items, each with a sub menu holding one item of its own.
        CustomMenuItem photos = new CustomMenuItem("Photos", null);
        CustomMenuItem reports = new CustomMenuItem("Reports", null);
        photos.subMenu.add(new CustomMenuItem("Album", null));
        reports.subMenu.add(new CustomMenuItem("PDF", null));
        fragment().addCustomMenuItems(Arrays.asList(photos, reports));
        // A PopupMenu supplies a platform menu anchored on the form view, with sub menu support.
        Menu menu = new PopupMenu(controller.get(), form()).getMenu();
        // The same menu is prepared twice. Each sub menu must still hold exactly one item, and
        // only its own, so a second prepare must rebuild rather than add.
        fragment().onPrepareOptionsMenu(menu);
        fragment().onPrepareOptionsMenu(menu);
        List<String> holders = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                SubMenu sub = menu.getItem(i).getSubMenu();
                // Records each holder as, for example, "Photos: Album of 1": its title, its first
                // sub item and its size.
                holders.add(menu.getItem(i).getTitle() + ": " + sub.getItem(0).getTitle() + " of " + sub.size());
            }
        }
        assertEquals(List.of("Photos: Album of 1", "Reports: PDF of 1"), holders);
    }

    @Test
    public void theReportTabShowsItsPagesAndJumpsToAField() {
        FormView form = form();
        assertEquals("tab-report", form.getControlId());
        // The report form has two pages and shows its filling percentage. Submit (101) is absent
        // while the first page is open.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) form.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, form.findViewById(R.id.fillingPercent).getVisibility());
        assertNotNull(find(form, "project-name"));
        assertNull(menuItem(101));
        // Jumping to evidence-location opens page 1. The action bar shows that page's title, and
        // Submit is now offered.
        form.navigateToControl("evidence-location");
        idle(0);
        assertEquals(1, form.getCurrentPage());
        assertEquals("Evidence", controller.get().getSupportActionBar().getTitle());
        assertEquals("Submit", menuItem(101).getTitle());
    }

    @Test
    public void aFormulaFollowsTheFieldItReads() {
        // type() advances only 800 ms, so the formula-driven heading is polled until it reads
        // "Bridge report".
        type(form(), "project-name", "Bridge");
        waitFor(() -> "Bridge report".equals(text("project-heading")));
    }

    @Test
    public void anInvalidFormShowsTheErrorAndOkGoesToTheFieldsPage() {
        // The form is unfilled. Submitting from its last page must show an error dialog whose OK
        // button returns to page 0, and nothing is stored.
        form().navigateToControl("evidence-location");
        idle(0);
        menu(101);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, form().getCurrentPage());
        assertFalse(new File(data.getRoot(), "submissions").exists());
    }

    @Test
    public void aFilledFormIsSentInTheChosenFormatClearedAndItsPdfReportSavedAndOpened() throws Exception {
        // A PDF viewer is installed so the saved report can be opened after the send.
        ContentApp.installPdfViewer();
        fill();
        submit(1);
        String json = sent();
        // The JSON must name the form, carry the typed value and the report type field.
        assertTrue(json, json.contains("\"formId\":\"tab-report\"") && json.contains("\"project-name\":\"Bridge\"")
                && json.contains("\"reportType\":\"2\""));
        // After a send the field is cleared, and the sent value becomes the newest entry in that
        // field's input history.
        waitFor(() -> "".equals(text("project-name")));
        assertEquals("Bridge", InputHistoryManager.getHistory("project-name").get(0));

        SelectDataQuery reports = new SelectDataQuery();
        // The query on data source id -1 returns the saved report rows. The first row's content
        // type and local path are checked.
        reports.setDataSourceId(-1);
        waitFor(() -> !selectSync(reports).isEmpty());
        java.util.Map<String, String> row = selectSync(reports).get(0).getRawValues();
        assertEquals("application/pdf", row.get("reportContentType"));
        // The expected viewer intent is built from the row's path and the file-provider authority.
        // filterEquals compares action, data, type, class and categories, but not extras.
        Intent viewer = PdfViewerIntent.create(controller.get(), row.get("localPath"), "com.snappii.construction_photos_app.fileprovider");
        waitFor(() -> viewer.filterEquals(shadowOf(controller.get()).peekNextStartedActivity()));
        // PDFBox loads the saved file, and its extracted text must contain the field as
        // "project-name: Bridge".
        try (PDDocument pdf = Loader.loadPDF(new File(row.get("localPath")))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("project-name: Bridge"));
        }
    }

    @Test
    public void aChoiceALocationAPhotoAndTheDateAreStoredWithTheSubmission() throws Exception {
        // The choice field opens a list dialog. Option 1 is clicked and confirmed, and the JSON
        // later shows it as a one-element array.
        find(form(), "project-kind").performClick();
        idle(0);
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        options.getAdapter().getView(1, null, options).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fill();
        // The location button starts an activity for a result, which answer() delivers with
        // coordinates and an address.
        form().onSButtonClick((SView<?>) find(form(), "evidence-location"));
        answer(new Intent().putExtra("latitude", 52.5).putExtra("longitude", 13.4).putExtra("address", "Main St"));
        find(form(), "evidence-photo").performClick();
        // Item 0 of the photo field's source list starts an activity. If that activity is an image
        // capture, answer() first writes a photo, and the result itself carries no extras.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        answer(new Intent());
        ((EditText) find(find(form(), "project-name"), EditText.class)).setText("Mill");
        // The photo's name, read before the sent form is cleared.
        String photo = new File(((SImageValue) form().getValue().getValueByControlId("evidence-photo")).getPath()).getName();
        // The name was changed to "Mill" after fill(), so the JSON must show the heading
        // recomputed as "Mill report".
        submit(1);
        String json = sent();
        assertTrue(json, json.contains("\"project-kind\":[\"Plumbing\"]") && json.contains("\"latitude\":52.5")
                && json.contains("\"address\":\"Main St\"") && json.contains("\"evidence-photo\":\"" + photo + "\"")
                && json.contains("\"project-date\":\"") && json.contains("\"project-heading\":\"Mill report\""));
        // The photo file is stored beside the submission, in the folder named like the JSON file
        // without its extension.
        assertTrue(new File(data.getRoot(), "submissions/1001/1/" + photo).isFile());
        // The form's dataSource action puts the project, its photo as a URL, into its data source.
        SelectDataQuery projects = new SelectDataQuery();
        projects.setDataSourceId(1);
        // The stored Photo value must be the processor URL followed by "files/records/1001/" and
        // the photo's file name.
        assertEquals(SnappiiApplication.getInstance().getProcessorUrl() + "files/records/1001/" + photo,
                selectSync(projects).get(0).getRawValues().get("Photo"));
    }

    /** The activity the form started answers RESULT_OK with the data; a camera first takes its photo. */
    private void answer(Intent data) throws Exception {
        // Takes the most recent activity started for a result. Each call consumes one, so answer()
        // is called once per started activity.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            InputApp.takePhoto(started, 40, 30);
        }
        // The activity is paused while the result arrives and resumed after, as when a started
        // activity returns. InputApp.settle runs before the test reads values.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.resume();
        InputApp.settle();
    }

    /** The first stored submission. */
    private String sent() throws Exception {
        // Waits for the file, then decodes it as UTF-8.
        File sent = new File(data.getRoot(), "submissions/1001/1.json");
        waitFor(sent::exists);
        return new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savingTheSiteFormSubmitsItAndClosesIt() {
        // 103 on the site form submits it and then returns to tab-report; both are polled for.
        tap("project-add-site");
        type(form(), "site-name", "North yard");
        menu(103);
        File sent = new File(data.getRoot(), "submissions/1001/1.json");
        waitFor(sent::exists);
        waitFor(() -> "tab-report".equals(form().getControlId()));
    }

    @Test
    public void offlineTheSubmitIsQueuedAndTheServiceSendsItLater() throws Exception {
        // The current network info is kept for later. Setting no active network makes the app
        // treat itself as offline.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill();
        // Format 2 is Both. Offline, the submit becomes one queued task record for tab-report, and
        // nothing is stored.
        submit(2);
        waitFor(() -> queue().size() == 1);
        assertEquals("tab-report", queue().get(0).getFormId());
        assertFalse(new File(data.getRoot(), "submissions").exists());

        // With the network restored, the service is built and onStartCommand is called directly.
        // The queue empties and the submission file appears.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Intent start = new Intent(controller.get(), OfflineSubmitService.class);
        Robolectric.buildService(OfflineSubmitService.class, start).create().get().onStartCommand(start, 0, 1);
        waitFor(() -> queue().isEmpty());
        assertTrue(new File(data.getRoot(), "submissions/1001/1.json").exists());
    }

    @Test
    public void clearResetABackgroundSubmitAndADataChangeEmptyTheInputs() throws Exception {
        // Four paths must each empty the field, and each retypes "Bridge" first: 102 Clear, 104
        // Reset, a finished background submit for this form id, and a new record added to data
        // source 1.
        type(form(), "project-name", "Bridge");
        menu(102);
        waitFor(() -> "".equals(text("project-name")));
        type(form(), "project-name", "Bridge");
        menu(104);
        waitFor(() -> "".equals(text("project-name")));
        type(form(), "project-name", "Bridge");
        fragment().notifySubmitSuccessfullyFinished("tab-report");
        waitFor(() -> "".equals(text("project-name")));
        type(form(), "project-name", "Bridge");
        DataSourceManager.getInstance().add(1, Collections.singletonMap("Name", "Tower"));
        waitFor(() -> "".equals(text("project-name")));
    }

    @Test
    public void aButtonOpensTheSiteFormWhoseDraftIsKeptOnBack() {
        tap("project-add-site");
        assertEquals("site-form", form().getControlId());
        // Opening the site form from the report puts a second form on the current tab.
        assertEquals(2, SnappiiApplication.getFormManager().getCurrentTabSize());
        type(form(), "site-name", "North yard");

        // Back asks about the typed data. Its positive button returns to tab-report, and reopening
        // the site form shows the kept name.
        controller.get().onBackPressed();
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("tab-report", form().getControlId());
        tap("project-add-site");
        assertEquals("North yard", text("site-name"));
    }

    @Test
    public void aPickedLocationReachesItsFieldWhenTheFormResumes() {
        FormView form = form();
        form.navigateToControl("evidence-location");
        idle(0);
        // Clicks the location button, then delivers the picker's result between pause and resume.
        // The value is read from the same form view, so it must survive the resume.
        form.onSButtonClick((SView<?>) find(form, "evidence-location"));
        ShadowActivity.IntentForResult map = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause();
        shadowOf(controller.get()).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 52.5).putExtra("longitude", 13.4).putExtra("address", "Main St"));
        controller.resume();
        idle(0);
        SLocationValue value = (SLocationValue) form.getValue().getValueByControlId("evidence-location");
        assertEquals(52.5, value.getLatitude(), 0);
    }

    @Test
    public void theOpenPageIsRestoredWhenTheScreenIsRecreated() {
        FormView old = form();
        old.navigateToControl("evidence-location");
        idle(0);
        Bundle saved = new Bundle();
        // State is saved into the bundle before destroy. A new activity built from the same intent
        // is set up with that bundle.
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(TabBottomAppActivity.class, controller.getIntent()).setup(saved);
        idle(0);
        // The old form view is destroyed, and the new form opens at the page saved before, page 1.
        assertTrue(old.isDestroyed());
        assertEquals(1, form().getCurrentPage());
    }

    @Test
    public void theSortDialogSetsTheListsOptionsAndRefreshesIt() {
        new TabChanger().changeTab("tab-lists", controller.get());
        idle(0);
        // The list control's client sort options are read from the config object to check what
        // Sort stored.
        AdvancedControl list = (AdvancedControl) SnappiiApplication.getConfig().getControlById("projects-list");
        // A one-element array lets the lambda set a flag that the test reads afterward.
        boolean[] refreshed = {false};
        ListView rows = showSort(() -> refreshed[0] = true);
        // The first time, the dialog lists only one option, Name.
        assertEquals(1, rows.getAdapter().getCount());
        check(rows, 0); // unchecks Name, the only option
        TextView apply = ((View) rows.getParent()).findViewById(R.id.sort_button);
        assertEquals("Sort", apply.getText().toString());
        apply.performClick();
        idle(0);
        // Unchecking the only option and pressing Sort leaves no client sort options. It also
        // refreshes the list and dismisses the dialog tagged "sort".
        assertNull(list.getClientSortOptions());
        assertTrue(refreshed[0]);
        assertNull(controller.get().getFragmentManager().findFragmentByTag("sort"));

        // On reopening with no options stored, the dialog lists Projects' sortable fields.
        rows = showSort(() -> { });
        assertEquals(3, rows.getAdapter().getCount()); // the sortable fields of Projects, all checked
        check(rows, 0);
        ((View) rows.getParent()).findViewById(R.id.sort_button).performClick();
        idle(0);
        // Only the first option is unchecked; the second stays checked.
        assertFalse(list.getClientSortOptions().get(0).isChecked());
        assertTrue(list.getClientSortOptions().get(1).isChecked());
    }

    private ListView showSort(com.solrafen.snappii.interfaces.Refreshable refreshable) {
        // The dialog gets the list's id through its arguments. It is shown under the tag "sort" so
        // dismissal can be checked, and its ListView is returned after idling.
        SortFragment sort = new SortFragment();
        Bundle args = new Bundle();
        args.putString("advancedListId", "projects-list");
        sort.setArguments(args);
        sort.setRefreshable(refreshable);
        sort.show(controller.get().getFragmentManager(), "sort");
        idle(0);
        return sort.getView().findViewById(R.id.list);
    }

    /**
     * Builds the row's view through the adapter with no view to reuse, then clicks the first
     * CheckBox inside it.
     */
    private static void check(ListView rows, int position) {
        ((CheckBox) find(rows.getAdapter().getView(position, null, rows), CheckBox.class)).performClick();
    }

    /**
     * Types the name and adds a non-empty signature value directly to the form value instead of
     * drawing one. It then opens the signature's page, the last one, where Submit is offered.
     */
    private void fill() {
        type(form(), "project-name", "Bridge");
        SImageValue signature = new SImageValue("evidence-signature");
        signature.setPath("/signature.png");
        signature.setEmpty(false);
        form().getValue().addControlValue(signature);
        form().navigateToControl("evidence-signature");
        idle(0);
    }

    /** Taps Submit and picks a report format (0 Excel, 1 PDF, 2 Both). */
    private void submit(int format) {
        menu(101);
        chooseFormat(format);
    }

    /**
     * The latest dialog is taken as the format picker. The item is checked in its list before OK.
     */
    private static void chooseFormat(int format) {
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        formats.getListView().setItemChecked(format, true);
        formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Counts stored draft rows. A DAO failure becomes an AssertionError so the method can be used
     * inside a BooleanSupplier lambda.
     */
    private long drafts() {
        try {
            return DatabaseHelper.getInstance(controller.get()).getDao(FormDraftRecord.class).countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads all queued submit tasks, failing the test on a DAO error for the same reason as
     * drafts().
     */
    private java.util.List<FormSubmitTaskRecord> queue() {
        try {
            return DatabaseHelper.getInstance(controller.get()).getDao(FormSubmitTaskRecord.class).queryForAll();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the form's menu item: 101 Submit (last page), 102 Clear, 104 Reset. */
    private void menu(int id) {
        // 103 is also used in tests for saving the site form and row forms.
        fragment().onOptionsItemSelected(menuItem(id));
        idle(0);
    }

    /**
     * Returns null when the fragment does not add the item for the current state, as on the
     * report's first page.
     */
    private MenuItem menuItem(int id) {
        RoboMenu menu = new RoboMenu(controller.get());
        fragment().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Clicks the first Button inside the control and runs the tasks that are already due.
     */
    private void tap(String controlId) {
        find(find(form(), controlId), android.widget.Button.class).performClick();
        idle(0);
    }

    private String text(String controlId) {
        // A null text value becomes "", so cleared fields compare equal to "".
        return java.util.Objects.toString(((SView<?>) find(form(), controlId)).getValue().getTextValue(), "");
    }

    private FormFragment fragment() {
        return (FormFragment) controller.get().getFragmentManager().findFragmentByTag("mainFragment");
    }

    private FormView form() {
        return fragment().getView().findViewById(R.id.form_view);
    }

    /**
     * Sets the text of the first EditText inside the control. The looper is then advanced 800 ms
     * so that work posted with a delay after typing can run.
     */
    private static void type(FormView form, String controlId, String text) {
        ((EditText) find(find(form, controlId), EditText.class)).setText(text);
        idle(800);
    }

    /**
     * Depth-first search in child order for the SView with this control id. Returns the first
     * match, or null if none is found.
     */
    private static View find(View root, String controlId) {
        if (root instanceof SView && controlId.equals(((SView<?>) root).getControlId())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 200 times. Each round sleeps 25 ms of real time for background threads and
     * advances the looper by 25 ms, so the wait lasts at least about 5 seconds when the condition
     * stays false. The final assert fails the test if it never holds.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock by the duration and runs the tasks that fall
        // due. idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
