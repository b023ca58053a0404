package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlTypeAdapterFactory;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app definition that the server sends, read with Gson (fromJson). Its JSON names this class's
 * fields: "appId", "appDbId", "appTheme", "tabs" and "forms" (controls), "dataSources",
 * "relationships"... Each control carries a "type" that picks its class (see
 * ControlTypeAdapterFactory); colours are "#RRGGBB" or "#AARRGGBB" strings. A sample is
 * stubs/server-data/config/1001.json.
 */
public class Config {

    /** Config file names under assets/config/ by device type (0 phone, the fallback; 1 tablet). */
    public static final List<String> configFiles =
            Collections.unmodifiableList(Arrays.asList("config.json", "config_tablet.json"));

    /**
     * Gson fills fields by their names, so renaming one stops it being read from the server JSON.
     */
    private String appId;
    /**
     * Integer, so null when the JSON has no appDbId.
     */
    private Integer appDbId;
    private String appName;
    private String appState;
    private String userId;
    private String memberType;
    private AppTheme appTheme;
    /**
     * 0 when the JSON omits it.
     */
    private float initTextSize;
    private CanvasSettings canvasSettings;
    private String defaultLoginFormId;
    private String defaultSignUpFormId;
    /**
     * Initialisers are defaults for keys the JSON omits; Gson uses the no-arg constructor, so they
     * run. An explicit null in the JSON still overwrites them.
     */
    private NavigationSettings navigationSettings = new NavigationSettings();
    private boolean showLoginButtonOnFirstTab;
    private boolean showSettingsButtonOnFirstTab;
    private boolean useCookie;
    private String backButtonFunction;
    private String autoUpdateFormId;
    private PurchaseConfig purchaseConfig;
    private InterstitialAdSettings interstitialAdSettings;
    private PaymentSettings paymentSettings = new PaymentSettings();
    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();
    /**
     * No default: null when the JSON has none, unlike the settings above.
     */
    private OwnerInfo ownerInfo;
    /** The root control of each tab, in tab order. */
    private List<Control> tabs = new ArrayList<>();
    /** Forms reached other than as a tab root (login, detail and add forms...). */
    private List<Control> forms = new ArrayList<>();
    private List<DataSource> dataSources = new ArrayList<>();
    private List<Relationship> relationships = new ArrayList<>();
    /** The app's own texts by key ("okButton"...), in the app's language. */
    private Map<String, String> localizedStrings = new HashMap<>();

    /**
     * transient keeps Gson from reading or writing it; built on the first getControlById call.
     */
    private transient Map<String, Control> controlsById;

    /** Reads an app definition from its JSON text. */
    public static Config fromJson(String json) {
        return createGson().fromJson(json, Config.class);
    }

    /** A Gson that reads the config, controls by their "type" field. */
    public static Gson createGson() {
        return new GsonBuilder().registerTypeAdapterFactory(new ControlTypeAdapterFactory()).create();
    }

    public String getAppId() {
        return appId;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getAppName() {
        return appName;
    }

    /** "2" for a published app. */
    public String getAppState() {
        return appState;
    }

    /** The id of the app's owner. */
    public String getUserId() {
        return userId;
    }

    /** "ownerAssigned" when the owner gives members their ids. */
    public String getMemberType() {
        return memberType;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public float getInitTextSize() {
        return initTextSize;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    /**
     * The live list, not a copy.
     */
    public List<Control> getTabs() {
        return tabs;
    }

    public List<Control> getForms() {
        return forms;
    }

    /**
     * Finds a control anywhere in the app: tab roots, other forms and everything nested in them.
     */
    public Control getControlById(String controlId) {
        // Built once and never rebuilt, so controls added to tabs or forms after the first lookup
        // are not found.
        if (controlsById == null) {
            Map<String, Control> index = new HashMap<>();
            for (Control control : tabs) {
                control.collectControls(index);
            }
            for (Control control : forms) {
                control.collectControls(index);
            }
            controlsById = index;
        }
        // Null for an id the app does not have.
        return controlsById.get(controlId);
    }

    /**
     * Linear scan; the first data source with the id wins, null when none matches.
     */
    public DataSource getDataSourceById(int dataSourceId) {
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == dataSourceId) {
                return dataSource;
            }
        }
        return null;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isUseCookie() {
        return useCookie;
    }

    /** "None" or "Close the app". */
    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    public String getAutoUpdateFormId() {
        return autoUpdateFormId;
    }

    /** Null when the app sells nothing. */
    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public Map<String, String> getLocalizedStrings() {
        return localizedStrings;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    /** How to reach the app's owner. */
    public static class OwnerInfo {
        /**
         * Either is null when the JSON omits it.
         */
        public String phone;
        public String email;
    }
}
