/*
 * A RecyclerView cell holder that shows one datasource record as a card made of configured
 * controls. On construction it builds the views for the cell's controls through the app's
 * LayoutBuilder, records each created SView by control id, and puts the built layout in place of
 * the cell_layout placeholder. It then wires the row, edit and delete clicks to the holder's
 * listener. setValues creates an SValue for each control from the record and rewrites values whose
 * field id is "Number" (masked) or "Brand" (drawable path). It then shows each value and adds it
 * to the SFormValue. Later edits reach that same SFormValue through a listener that holds the
 * holder only weakly, and setState shows or hides the overlay.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CardListCellViewHolder extends CellViewHolder {

    /**
     * The form value of the record bound most recently; setValues replaces it and the view
     * listeners add edited values to it.
     */
    public SFormValue formValue;
    private FrameLayout cellLayout;
    private OverlayItemView overlay;
    private List<Control> cellControls;
    /**
     * Filled by the ViewCreatedListener during buildLayout, keyed by control id; a control with no
     * entry here is skipped in setValues.
     */
    public Map<String,SView> views = new HashMap<>();
    private SViewFactory viewFactory;

    public CardListCellViewHolder(SViewFactory viewFactory,
                                  List<Control> cellControlList,
                                  CellViewBackgroundProvider backgroundProvider,
                                  ControlValueFormulasManager controlValueFormulasManager,
                                  View view) {
        super(backgroundProvider, view);
        this.viewFactory = viewFactory;
        cellControls = cellControlList;
        // The overlay must be found before setupClickListeners, which attaches the edit and delete
        // handlers to its buttons.
        overlay = itemView.findViewById(R.id.overlay);
        buildLayout();
        setupClickListeners();
    }

    private void setupClickListeners() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inherited listener may be unset, in which case clicks do nothing.
                if(listener != null){
                    listener.onClick(CardListCellViewHolder.this);
                }
            }
        });

        overlay.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onEditClick(CardListCellViewHolder.this);
                }
            }
        });

        overlay.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onDeleteClick(CardListCellViewHolder.this);
                }
            }
        });
    }

    private void buildLayout() {
        cellLayout = itemView.findViewById(R.id.cell_layout);
        // FOCUS_BEFORE_DESCENDANTS lets the cell container take focus before any of its child
        // views.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        ViewGroup layout = SnappiiApplication.getInstance().getAppModule().getLayoutBuilder()
                .buildLayout(cellControls,
                        itemView.getContext(),
                        null,
                        true,
                        viewFactory, new LayoutBuilder.ViewCreatedListener() {
                            @Override public void onViewCreated(SView sView) {
                                views.put(sView.getControlId(),sView);
                            }
                        });

        // The generated control layout takes the place of the cell_layout placeholder inside the
        // item view.
        ViewUtils.replaceView(cellLayout, layout);
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // Returns false for every button click.
        return false;
    }

    @Override
    public void performCalculations(String cellId) {

    }

    @Override
    public void setValues(SFormValue formValue, int position) {
        // formValue must not be null here, because its datasource item is read first.
        DatasourceItem datasourceItem = formValue.getDatasourceItem();

        Drawable background = backgroundProvider.getBackground(position);
        this.itemView.setBackground(background);

        this.formValue = formValue;
        for (Control control : cellControls) {
            SView sView = views.get(control.getControlId());
            // Controls without HasFieldId keep an empty field id, so their values are never
            // rewritten.
            String fieldId = "";
            if(control instanceof HasFieldId){
                fieldId = ((HasFieldId) control).getFieldId().getId();
            }
            if (sView != null) {
                SValue value = SValueFactory.createControlValue(control, datasourceItem);
                // A null value is logged and the view keeps what it showed before, but the
                // listener is still attached below.
                if (value == null) {
                    Timber.e("Datasource value for " + control.getControlId() + " is null");
                } else {
                    if(!fieldId.isEmpty()) replaceValue(value, fieldId);
                    sView.setValue(value);
                    formValue.addControlValue(value);
                }

                // A fresh listener is set on every bind; it refers to the holder only weakly.
                sView.setSViewListener(new CellViewSViewListener(this));
            }
        }
    }

    private void replaceValue(SValue value, String id){
        // A null or empty id, or a null value, leaves the value untouched.
        if((id == null) || id.isEmpty() || value == null) return;
        String val = value.getTextValue();
        // Empty text is left as it is for both card fields.
        if(val.isEmpty()) return;
        // Only field ids exactly equal to "Number" and "Brand" are rewritten. For "Brand" the
        // value must be an SImageValue or the cast throws, and its path is replaced by a drawable
        // reference.
        if(id.equals("Number")){
            value.setTextValue(prepareCardNumber(val));
        }else if(id.equals("Brand")){
            ((SImageValue) value).setPath(prepareCardBrand(val));
        }
    }

    /**
     * Keeps only the last four digits, e.g. "4111111111111111" becomes "**** **** **** 1111";
     * a shorter number is kept whole.
     */
    private String prepareCardNumber(String number){
        int len = number.length();
        String result = "**** **** **** ";
        // Math.max keeps the start index at zero for short input, so "12" becomes "**** **** ****
        // 12".
        result += number.substring(Math.max(0, len-4));
        return result;
    }

    private String prepareCardBrand(String brand){
        String result = "drawable://";
        switch (brand){
            case "American Express":
                return result + R.drawable.card_american_express;
            case "Discover":
                return result + R.drawable.card_discover;
            case "JCB":
                return result + R.drawable.card_jcb;
            case "Diners Club":
                return result + R.drawable.card_diners_club;
            case "Visa":
                return result + R.drawable.card_visa;
            case "MasterCard":
                return result + R.drawable.card_mastercard;
        }

        return result + R.drawable.card_unknown;
    }


    @Override public void setState(CellViewState interactionState,
                                   boolean checked,
                                   CellViewAdapter.EditPermissions editPermissions) {
        // A null or NONE state hides the overlay; any other state shows it, highlighted according
        // to isShowOverlay. checked and editPermissions are not read.
        if(interactionState == null || interactionState.equals(CellViewState.NONE)){
            overlay.setVisibility(View.GONE);
        }else{
            overlay.setHighlight(interactionState.isShowOverlay());
            overlay.setVisibility(View.VISIBLE);
        }
    }

    private static class CellViewSViewListener implements SViewListener {

        private WeakReference<CardListCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CardListCellViewHolder viewHolder){
            viewHolderWeakReference = new WeakReference<>(viewHolder);
        }

        @Override public void onValueChanged(SValue sValue) {
            // Once the holder has been garbage collected, value changes are dropped.
            if(viewHolderWeakReference.get() == null) return;
            viewHolderWeakReference.get().formValue.addControlValue(sValue);
        }

        @Override public boolean wantReceive() {
            // Always asks to receive value changes.
            return true;
        }

    }
}
