package com.solrafen.snappii.application.activityresultbus;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps request codes to the SBundle of the control that started an activity. A bundle whose
 * activity returned is kept among the finished results until the form takes them.
 */
public class ActivityResultBus {

    /** Request codes from here on; lower ones, such as billing's 5080, belong to others. */
    private static final int FIRST_REQUEST_CODE = 10000;
    /** FragmentActivity accepts request codes of 16 bits only. */
    private static final int LAST_REQUEST_CODE = 0xffff;

    private static final ActivityResultBus instance = new ActivityResultBus();

    private final Map<Integer, SBundle> pending = new HashMap<>();
    private final Map<Integer, SBundle> finished = new HashMap<>();
    /**
     * Codes cycle through 10000..65535, which is 55536 codes, so a code comes back only after
     * 55535 others. A bundle still pending under it is then replaced.
     */
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public static ActivityResultBus getInstance() {
        return instance;
    }

    public synchronized int generateRequestCode(SBundle bundle) {
        int requestCode = nextRequestCode;
        // After 65535 the count starts again at 10000.
        nextRequestCode = requestCode == LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : requestCode + 1;
        // Stays pending until getData takes it.
        pending.put(requestCode, bundle);
        return requestCode;
    }

    /** The bundle of a returning request, now among the finished results; null if unknown. */
    public synchronized SBundle getData(int requestCode) {
        // A code moves only once; a second call for it gives null.
        SBundle bundle = pending.remove(requestCode);
        if (bundle != null) {
            finished.put(requestCode, bundle);
        }
        return bundle;
    }

    /** A copy, so that clearing the finished results leaves it whole. */
    public synchronized Map<Integer, SBundle> getFinishedResults() {
        return new HashMap<>(finished);
    }

    public synchronized void clearFinishedResults() {
        finished.clear();
    }
}
