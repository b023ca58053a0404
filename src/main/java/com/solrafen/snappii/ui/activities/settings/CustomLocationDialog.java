/*
 * Builds a search row and a result list in code, with no layout file. A search from the button or
 * the keyboard's search action runs the blocking Geocoder lookup on an IO thread and hands up to
 * five matches back on the main thread. The matches are kept in a list that runs parallel to the
 * adapter's text rows, so the position of a tapped row picks the matching Address for the
 * listener. The subscription of the latest lookup is kept so that dismissing the dialog can
 * dispose it.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Finds places by the address the user types (Android's Geocoder) and lists them; the one tapped
 * goes to the listener and the dialog closes.
 */
public class CustomLocationDialog extends Dialog {

    private static final int MAX_RESULTS = 5;

    /**
     * Parallel to the adapter's rows: entry i here is the Address shown in row i, which the item
     * click relies on, and showAddresses refills both together.
     */
    private final List<Address> addresses = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final EditText searchInput;
    private CustomLocationDialogListener listener;
    /**
     * Holds only the most recent lookup, because each search replaces this reference.
     */
    private Disposable search;

    public CustomLocationDialog(Activity activity) {
        super(activity);
        setTitle(Utils.getLocalString("searchButton"));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout searchRow = new LinearLayout(activity);
        searchInput = new EditText(activity);
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Returning true consumes every editor action, so the keyboard's search key runs search
        // instead of its default handling.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        Button searchButton = new Button(activity);
        searchButton.setText(Utils.getLocalString("searchButton"));
        searchButton.setOnClickListener(v -> search());
        // Zero width with weight 1 lets the input take all the width the button leaves.
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        searchRow.addView(searchButton);
        content.addView(searchRow);

        ListView list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The listener is optional, and the dialog still closes without one.
            if (listener != null) {
                listener.onCustomLocationDialogAddressSelected(addresses.get(position));
            }
            dismiss();
        });
        content.addView(list);
        setContentView(content);
        // Disposing the pending lookup on dismiss keeps showAddresses and the error toast from
        // running after the dialog has closed.
        setOnDismissListener(d -> {
            if (search != null) {
                search.dispose();
            }
        });
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    private void search() {
        String text = searchInput.getText().toString().trim();
        // Blank or whitespace-only text starts no lookup and leaves the current results on screen.
        if (text.isEmpty()) {
            return;
        }
        Geocoder geocoder = new Geocoder(getContext());
        // getFromLocationName blocks, so it runs on the IO scheduler, and the results come back on
        // the main thread because they touch views. Any failure, including an IOException, shows
        // the no-connection toast and keeps the old results.
        search = Single.fromCallable(() -> geocoder.getFromLocationName(text, MAX_RESULTS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAddresses,
                        e -> Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection",
                                "No internet connection"), Toast.LENGTH_LONG).show());
    }

    private void showAddresses(List<Address> found) {
        // The backing list is replaced before the adapter so the two stay in step for item clicks.
        addresses.clear();
        addresses.addAll(found);
        List<String> lines = new ArrayList<>();
        for (Address address : found) {
            lines.add(addressLine(address));
        }
        adapter.clear();
        adapter.addAll(lines);
    }

    private static String addressLine(Address address) {
        StringBuilder line = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and the
        // coordinates are used instead. For example, the lines "Main St" and "Springfield" give
        // "Main St, Springfield".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(address.getAddressLine(i));
        }
        return line.length() > 0 ? line.toString() : address.getLatitude() + ", " + address.getLongitude();
    }

    /** Gets the place the user picked. */
    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address address);
    }
}
