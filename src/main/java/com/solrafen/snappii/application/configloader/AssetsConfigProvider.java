/*
 * Supplies the app configuration from an encrypted file bundled in the assets, not from a remote
 * source. getConfig asks getConfigFileName for a file under the "config" asset folder that matches
 * the device type, decrypts it once through Encryptor and caches the text. The version is read
 * from the appVersion string resource.
 */
package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class AssetsConfigProvider extends ConfigProvider {

    private String configString = null;
    /**
     * The context is held weakly, so this provider does not keep it alive; once it is cleared,
     * getConfig returns whatever is cached, or null if nothing is.
     */
    private final WeakReference<Context> contextWeakReference;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();

    public AssetsConfigProvider(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        // The resource string must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        long appVersion = Long.parseLong(contextWeakReference.get().getResources().getString(R.string.appVersion));
        return new ConfigVersion(appVersion);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public String getConfig() throws Exception {
        // Decryption runs only while nothing is cached, so later calls reuse configString.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager manager = contextWeakReference.get().getAssets();
            configString = Encryptor.decryptConfig(manager, getConfigFileName(manager));
        }
        return configString;
    }

    public static String getConfigFileName(AssetManager manager) throws IOException {

        final int deviceType = Utils.getDeviceType();

        // get name for current device
        String configName = Config.configFiles.get(deviceType);
        String[] configs = manager.list("config");
        // If the device-specific name is not among the listed asset files, entry 0 of
        // Config.configFiles is used instead.
        if(!ArrayUtils.contains(configs, configName)){
            configName = Config.configFiles.get(0);
        }

        return "config/" + configName;
    }
}
