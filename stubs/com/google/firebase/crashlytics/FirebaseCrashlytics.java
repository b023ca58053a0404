// Stand-in for Firebase Crashlytics, an outside crash-reporting service: keeps the custom keys,
// log lines and reports it is given, in memory, and sends nothing.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    final Map<String, Object> customKeys = new ConcurrentHashMap<>();
    final List<String> logs = new CopyOnWriteArrayList<>();
    final List<Throwable> reports = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        reports.add(throwable);
    }
}
