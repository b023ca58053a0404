// Stand-in for the card payment service (which keeps the users' saved cards and charges them), an
// outside service: it answers unpaid. No user has saved cards and every payment is declined,
// unless a test's own call adds a card or accepts a payment.
package com.solrafen.snappii.payments;

import android.content.Context;

import com.solrafen.snappii.database.DatasourceItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PaymentService {

    private static final Map<Context, PaymentService> SERVICES = new WeakHashMap<>();

    private final Map<Integer, List<DatasourceItem>> cards = new HashMap<>();
    private final List<BigDecimal> accepted = new ArrayList<>();

    private PaymentService() {
    }

    /** The payment service of the app that the context belongs to. */
    public static synchronized PaymentService of(Context context) {
        return SERVICES.computeIfAbsent(context.getApplicationContext(), app -> new PaymentService());
    }

    /** The user's saved cards, rows with "Number" and "Brand" fields. */
    public synchronized List<DatasourceItem> getCards(int userId) {
        return new ArrayList<>(cards.getOrDefault(userId, new ArrayList<>()));
    }

    /** Charges the amount; false when the payment is declined. */
    public synchronized boolean pay(BigDecimal amount) {
        for (BigDecimal one : accepted) {
            if (one.compareTo(amount) == 0) {
                return accepted.remove(one);
            }
        }
        return false;
    }

    /** For tests: the user has saved this card. */
    public synchronized void addCard(int userId, String number, String brand) {
        Map<String, String> row = new HashMap<>();
        row.put("Number", number);
        row.put("Brand", brand);
        cards.computeIfAbsent(userId, id -> new ArrayList<>()).add(new DatasourceItem(0, number, row));
    }

    /** For tests: the next payment of this amount is accepted. */
    public synchronized void acceptPayment(BigDecimal amount) {
        accepted.add(amount);
    }
}
