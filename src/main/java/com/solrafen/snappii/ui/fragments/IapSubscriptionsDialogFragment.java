/*
 * Offers monthly and annual subscriptions in two dialogs. newInstance packs phone, email, color,
 * control id and both SkuDetails into arguments, and openSubscriptions shows the nested individual
 * dialog with those same arguments and then dismisses the outer one. The nested dialog reads the
 * arguments back and shows one card with a price for each subscription present. Tapping a card
 * posts a StartPurchaseEvent on the default EventBus with the chosen SKU, the type "subs" and the
 * control id, then dismisses the dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"WeakerAccess", "unused"})
public class IapSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public static final String TAG = IapSubscriptionsDialogFragment.class.getSimpleName();

    public static IapSubscriptionsDialogFragment newInstance(String phone, String email, String controlId, int primaryColor, SkuDetails monthlySubscription, SkuDetails annualSubscription) {
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("email", email);
        args.putInt("primaryColor", primaryColor);
        // The keys written here are the ones initControlIdFromBundle reads, so the nested dialog
        // can be built from the outer dialog's arguments.
        IndividualSubscriptionsDialogFragment.putControlIdToBundle(controlId, monthlySubscription, annualSubscription, args);
        IapSubscriptionsDialogFragment fragment = new IapSubscriptionsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void openSubscriptions() {
        IndividualSubscriptionsDialogFragment dialog = new IndividualSubscriptionsDialogFragment();
        // Passing the same bundle gives the nested dialog both SkuDetails and the control id.
        dialog.setArguments(getArguments());
        dialog.show(getFragmentManager(), "IndividualSubscriptionsDialog");
        // The outer dialog closes after the nested one is shown, leaving only the nested dialog on
        // screen.
        dismiss();
    }

    public static class IndividualSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {
        private String controlId;
        private int primaryColor;
        private SkuDetails annualSub;
        private SkuDetails monthlySub;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int style = DialogFragment.STYLE_NO_TITLE;
            // No framework title bar is used, since the layout has its own title TextView.
            setStyle(style, R.style.CustomTheme_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.subscription_dialog_individual, container);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The arguments are read before the cards are filled, because each card's visibility
            // depends on whether its SkuDetails is present.
            initControlIdFromBundle(getArguments());
            String title = Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
            Spanned description = Html.fromHtml(Utils.getLocalString("inAppPurchaseSubtitleIndividual", "Choose the plan that meets your needs."));
            String cancelTitle = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");

            TextView tvTitle = view.findViewById(R.id.sub_title);
            tvTitle.setText(title);

            TextView tvDescr = view.findViewById(R.id.sub_description);
            tvDescr.setText(description);
            // LinkMovementMethod makes links in the HTML description tappable.
            tvDescr.setMovementMethod(LinkMovementMethod.getInstance());

            CardView cardMonthly = view.findViewById(R.id.sub_monthly);

            primaryColor = Color.parseColor("#75BA46");

            // A single drawable is made, and each card gets a new drawable from its constant state
            // so the two cards don't share one drawable's state.
            final Drawable drawable = AbstractSubscriptionsDialogFragment.createDrawable(primaryColor);
            // A missing subscription hides its card and leaves it without a click listener, so
            // buySubscription is reached only for a subscription that is present.
            if (monthlySub != null) {
                String monthlyText = Utils.getLocalString("inAppPurchaseMonthlySubscriptionText", "Monthly subscription");
                String monthlyPrice = monthlySub.getPrice();
                cardMonthly.setBackground(drawable.getConstantState().newDrawable());
                ((TextView) cardMonthly.findViewById(R.id.sub_item_title)).setText(monthlyText);
                ((TextView) cardMonthly.findViewById(R.id.sub_item_price)).setText(monthlyPrice);
                cardMonthly.setOnClickListener(this);
            } else {
                cardMonthly.setVisibility(View.GONE);
            }

            CardView cardAnnual = view.findViewById(R.id.sub_annual);
            if (annualSub != null) {
                String annualText = Utils.getLocalString("inAppPurchaseAnnualSubscriptionText", "Annual subscription");
                String annualPrice = annualSub.getPrice();
                cardAnnual.setBackground(drawable.getConstantState().newDrawable());
                ((TextView) cardAnnual.findViewById(R.id.sub_item_title)).setText(annualText);
                ((TextView) cardAnnual.findViewById(R.id.sub_item_price)).setText(annualPrice);
                cardAnnual.setOnClickListener(this);
            } else {
                cardAnnual.setVisibility(View.GONE);
            }




            AppCompatButton btnCancel = view.findViewById(R.id.sub_btn_cancel);
            btnCancel.setText(cancelTitle);
            btnCancel.setTextColor(primaryColor);
            btnCancel.setOnClickListener(this);
        }

        private void initControlIdFromBundle(Bundle arguments) {
            controlId = arguments.getString("controlId");
            primaryColor = arguments.getInt("primaryColor");
            annualSub = arguments.getParcelable("annualSub");
            monthlySub = arguments.getParcelable("monthlySub");
        }

        private static void putControlIdToBundle(String controlId, SkuDetails monthlySub, SkuDetails annualSub, Bundle args) {
            args.putString("controlId", controlId);
            args.putParcelable("monthlySub", monthlySub);
            args.putParcelable("annualSub", annualSub);
        }

        @Override
        public void onClick(View view) {
            // The same listener serves both cards and the cancel button and is dispatched by view
            // id.
            switch (view.getId()) {
                case R.id.sub_monthly:
                    buySubscription(monthlySub);
                    break;
                case R.id.sub_annual:
                    buySubscription(annualSub);
                    break;

                case R.id.sub_btn_cancel:
                    dismiss();
                    break;
            }
        }

        private void buySubscription(SkuDetails selectedSub) {
                    // "subs" marks the purchase as a subscription; the purchase itself is handled
                    // by whatever subscribes to the event, and this dialog closes right away.
                    EventBus.getDefault()
                            .post(new BusMessages.StartPurchaseEvent(selectedSub.getSku(), "subs", controlId));
                    dismiss();
        }
    }
}
