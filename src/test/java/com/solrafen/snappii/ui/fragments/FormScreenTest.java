package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The form screen of the sample app (stubs/server-data/config/1001.json) in FormFragments. */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private final FormManager formManager = SnappiiApplication.getFormManager();
    private Config config;
    private ApiServer server;
    private FormHostActivity host;

    @Before
    public void setUp() throws Exception {
        // A free port of its own: other test runs on this machine may hold the configured one.
        String url;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            url = "http://127.0.0.1:" + free.getLocalPort() + "/processor/";
        }
        config = ConfigTest.readSample();
        File served = new File(serverData.getRoot(), "config/1001.json");
        served.getParentFile().mkdirs();
        Files.copy(new File("stubs/server-data/config/1001.json").toPath(), served.toPath());
        server = ApiServer.start(url, serverData.getRoot());
        SnappiiApplication.getInstance().setAppModule(module(SnappiiAppModule.class, url));
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        formManager.resetTabs();
        host = Robolectric.buildActivity(FormHostActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        formManager.unregisterDispatcher();
        SnappiiApplication.getInstance().setAppModule(null);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        Glide.tearDown();
        Field tagUsed = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        tagUsed.setAccessible(true);
        tagUsed.set(null, false);
    }

    @Test
    public void pagesAreShownAndAnEmptyRequiredFieldShowsItsErrorOnItsPage() {
        FormView form = push("tab-report", NavigationAction.CHANGE_TAB);
        MultiplePageViewPager pager = form.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(find(form, "project-name"));
        pager.setCurrentItem(1);
        idle(0);
        assertEquals(1, form.getCurrentPage());
        assertEquals("Evidence", form.getTitle());

        form.formSubmit();
        idle(0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, form.getCurrentPage());
        assertEquals(0, new File(serverData.getRoot(), "submissions").list() == null ? 0 : 1);
    }

    @Test
    public void aFilledFormIsSentToTheServerOnlineAndQueuedOffline() throws Exception {
        FormView form = push("tab-report", NavigationAction.CHANGE_TAB);
        fill(form);
        form.formSubmit();
        idle(0);
        String sent = new String(Files.readAllBytes(
                new File(serverData.getRoot(), "submissions/1001/1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("\"formId\":\"tab-report\"") && sent.contains("\"project-name\":\"Bridge\""));

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.formSubmit();
        idle(0);
        FormSubmitTaskRecord queued = DatabaseHelper.getInstance(host).getDao(FormSubmitTaskRecord.class)
                .queryForAll().get(0);
        assertEquals("tab-report", queued.getFormId());
        assertTrue(queued.getFormValueJson().contains("Bridge"));
    }

    @Test
    public void aChildFormIsPushedItsDraftSavedOnBackAndReloadedWhenReopened() {
        push("tab-report", NavigationAction.CHANGE_TAB);
        FormView site = push("site-form", NavigationAction.DEFAULT);
        assertEquals(2, formManager.getCurrentTabSize());
        type(site, "site-name", "North yard");

        assertTrue(mainFragment().goBack());
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, formManager.getCurrentTabSize());
        assertEquals("tab-report", mainForm().getControlId());

        site = push("site-form", NavigationAction.DEFAULT);
        assertEquals("North yard", ((SView<?>) find(site, "site-name")).getValue().getTextValue());
    }

    private FormView push(String controlId, NavigationAction action) {
        formManager.pushForm(new SFormValue(controlId), action, null);
        idle(0);
        return mainForm();
    }

    private FormFragment mainFragment() {
        return (FormFragment) host.getFragmentManager().findFragmentByTag("mainFragment");
    }

    private FormView mainForm() {
        return mainFragment().getView().findViewById(R.id.form_view);
    }

    private void fill(FormView form) {
        type(form, "project-name", "Bridge");
        SImageValue signature = new SImageValue("evidence-signature");
        signature.setPath("/signature.png");
        signature.setEmpty(false);
        form.getValue().addControlValue(signature);
    }

    private static void type(FormView form, String controlId, String text) {
        ((android.widget.EditText) find(find(form, controlId), android.widget.EditText.class)).setText(text);
        idle(800);
    }

    private static View find(View root, String controlId) {
        if (root instanceof SView && controlId.equals(((SView<?>) root).getControlId())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Serves the config and the processor URL; other answers are empty. */
    @SuppressWarnings("unchecked")
    private <T> T module(Class<T> type, String url) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            return returns == Config.class ? config
                    : method.getName().equals("getProcessorUrl") ? url
                    : returns == boolean.class ? false
                    : returns == long.class ? 1001L
                    : returns.isInterface() ? module(returns, url) : null;
        });
    }
}
