/*
 * JUnit rule that gives each test a temporary data folder served by an in-process ApiServer at the
 * application's processor URL, with an app module installed that answers for app 1001. before
 * creates the folder, seeds its config, installs the module and starts the server, in that order;
 * after stops the server before the folder is deleted. The user field is shared by the rule and
 * its inner module: signUp and setUser write it, and the module returns it as the app's stored
 * login, so tests can switch the logged-in user without going through the client.
 */
package com.solrafen.snappii.network;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.application.live.LiveAppRestarter;
import com.solrafen.snappii.application.live.LiveNotificationSupport;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.commands.UserAddCommand;
import com.solrafen.snappii.server.ApiServer;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The API server replacement, in-process on the configured processor URL, with a data folder
 * of its own holding app 1001 (appId "guid-1001"); the loaded app is app 1001.
 */
public class ApiServerRule extends TemporaryFolder {

    public static final String APP_ID = "guid-1001";

    private ApiServer server;
    private UserLoginInfo user;

    @Override
    protected void before() throws Throwable {
        // The temporary folder must exist before the config file is written into it.
        super.before();
        write("config/1001.json", "{\"appId\": \"" + APP_ID + "\"}");
        // The module goes in before the server starts, and processorUrl reads the URL through the
        // application, so client and server agree on the address.
        SnappiiApplication.getInstance().setAppModule(new TestModule());
        server = ApiServer.start(processorUrl(), getRoot());
    }

    @Override
    protected void after() {
        // Stopping first keeps the server from reading a folder that super.after deletes.
        server.stop();
        super.after();
    }

    public String processorUrl() {
        return SnappiiApplication.getInstance().getProcessorUrl();
    }

    /** Writes a file of the server's data folder, e.g. what the owner set: apps/1001.json. */
    public void write(String path, String text) throws IOException {
        File file = new File(getRoot(), path);
        // Creates any missing parent folders so nested paths can be written on a fresh root; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Signs a user up through the client; the user is then the app's logged-in user. */
    public UserLoginInfo signUp(String email, String password, String name) throws Exception {
        // The sign-up reply's data becomes the stored user, which the module's getUserInfo then
        // hands out as the logged-in user.
        user = UserLoginInfo.from(SnappiiApiClient.getInstance().executeSync(
                new UserAddCommand.Builder(processorUrl())
                        .setAppId(APP_ID).setAppState("2").setDeviceId("device-1")
                        .setEmail(email).setPassword(password).setUserName(name)
                        .build()).getData());
        return user;
    }

    public ApiServer server() {
        return server;
    }

    public void setUser(UserLoginInfo user) {
        this.user = user;
    }

    /**
     * Non-static inner class, so its credential methods read and write the enclosing rule's user
     * field; createCredentialsProvider returns the module itself for that reason. The fixed app id
     * and load request tie it to app 1001.
     */
    private class TestModule extends AbstractAppModule<AppInfo> implements UserCredentialsProvider {
        TestModule() {
            super(SnappiiApplication.getContext(), new NewSnappiiRequestor(), new AppLoadRequest(1001, 2));
        }

        @Override
        public long getAppId() {
            return 1001;
        }

        @Override
        public ProcessorUrlProvider getProcessorUrlProvider() {
            return DefaultProcessorUrlProvider.getInstance();
        }

        @Override
        protected UserCredentialsProvider createCredentialsProvider() {
            return this;
        }

        @Override
        public ActionBarPresenter getActionBarPresenter() {
            return null;
        }

        @Override
        public AppRestarter getAppRestarter() {
            return new LiveAppRestarter();
        }

        @Override
        public ExitAppBehaviour getExitBehaviour() {
            return null;
        }

        @Override
        public NotificationSupport getNotificationSupport() {
            return new LiveNotificationSupport();
        }

        @Override
        public boolean isTrialAndExpired() {
            return false;
        }

        @Override
        public boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo) {
            return false;
        }

        @Override
        public UserLoginInfo getUserInfo() {
            return user;
        }

        @Override
        public void storeUserInfo(UserLoginInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void clear() {
            user = null;
        }
    }
}
