package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.exceptions.NewVersionAvailableException;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;

/**
 * Loads the live app: its info, then its definition for the requested branch. The user chooses a
 * branch when the server holds both and none was chosen, and is told of a newer version on the
 * store unless the request says not to check.
 */
public class LiveAppLoader implements AppLoader {

    private static final int SAVED_BRANCH = 0;
    private static final int PUBLISHED_BRANCH = 2;

    private final LiveAppModule<AppVersionInfo> module;
    private final LiveAppInfoLoader infoLoader;

    public LiveAppLoader(LiveAppModule<AppVersionInfo> module, LiveAppInfoLoader infoLoader) {
        this.module = module;
        this.infoLoader = infoLoader;
    }

    @Override
    public SnappiiAppModule getModule() {
        return module;
    }

    @Override
    public SnappiiAppModule load() throws Exception {
        AppLoadRequest request = module.getAppLoadRequest();
        AppVersionInfo info = infoLoader.load();
        // The branch question comes before the update check and before the definition is
        // downloaded.
        if (!request.isBranchSelected() && info.getBranches().contains(SAVED_BRANCH)
                && info.getBranches().contains(PUBLISHED_BRANCH)) {
            throw new ChooseBranchException();
        }
        // A store version of null never counts as newer.
        if (!request.isNotCheckUpdate() && isNewer(info.getStoreVersion(), module.getVersionName())) {
            throw new NewVersionAvailableException("A new version of the app is available. Update now?");
        }
        // The definition is read and parsed before anything is set, so a failure leaves the
        // module's earlier info and config as they were.
        Config config = Config.fromJson(module.getRequestor().getConfig(request.getAppId(), request.getBranch()));
        module.setAppInfo(info);
        module.setConfig(config);
        return module;
    }

    /** Compares dotted version names number by number. */
    static boolean isNewer(String version, String current) {
        if (version == null) {
            return false;
        }
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
