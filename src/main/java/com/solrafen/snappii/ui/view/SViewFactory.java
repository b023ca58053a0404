/*
 * Maps a config control to its view with a chain of instanceof tests, then falls back to a switch
 * on the control's type string. The first matching test wins, so the order decides the view for
 * controls that could match more than one branch. Some views get extra setup: card inputs get a
 * presenter holding the saved cards of the enclosing payment form, lists and carts get a cell
 * factory chosen from their cell controls, maps get the current form's data-source item as parent,
 * and form views get a database interactor. Returns null when nothing matches.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.BasePhotoInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.OfflineDataButton;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfViewerControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.MultiplePhotoInput.MultiplePhotoView;
import com.solrafen.snappii.ui.view.advanced.list.view.CardListCellViewHolderFactory;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewBackgroundProvider;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewHolderFactory;
import com.solrafen.snappii.ui.view.advanced.list.view.CustomCellViewHolderFactory;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGalleryView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the view of a control of the config, by its type; null for a control that has no view.
 */
public class SViewFactory {
    /**
     * The context given to every view this factory builds.
     */
    private final Context context;
    /**
     * Passed on only to the community and responses views.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * A control matched by a class test never reaches the type switch below, even when its type
     * string is one of the switch cases.
     */
    public SView createView(Control control) {
        if (control instanceof TextInput) {
            return STextInputView.createView(context, (TextInput) control);
        } else if (control instanceof CodeInput) {
            return SCodeInputView.createView(context, (CodeInput) control);
        } else if (control instanceof BasePhotoInput) {
            return SImageInputView.createView(context, control);
        } else if (control instanceof VideoInput) {
            return SVideoInputView.createView(context, (VideoInput) control);
        } else if (control instanceof LocationInput) {
            return SLocationInputView.createView(context, (LocationInput) control);
        } else if (control instanceof CardInput) {
            CardInput cardInput = (CardInput) control;
            // The presenter gets the user's saved cards from the payment form that holds this
            // input, and init is then called with the same control.
            SCardInputView cardView = SCardInputView.createView(context, cardInput,
                    new CardInputPresenter(cardInput, savedCards(cardInput)));
            cardView.init(cardInput);
            return cardView;
        } else if (control instanceof MultipleChoiceList) {
            return SMultiChoiceView.createView(context, (MultipleChoiceList) control);
        } else if (control instanceof MultiplePhotoInput) {
            return MultiplePhotoView.createView(context, (MultiplePhotoInput) control);
        } else if (control instanceof BooleanInput) {
            return new SBooleanInputView(context, (BooleanInput) control);
        } else if (control instanceof RadioInput) {
            return new SRadioInputView(context, (RadioInput) control);
        } else if (control instanceof DSCalculatedField) {
            return new DSCalculatedFieldView(context, (DSCalculatedField) control);
        } else if (control instanceof CalculatedField || control instanceof DatetimeInput) {
            return new SSimpleLabelView(context, control);
        } else if (control instanceof FileUploadInput) {
            return new SDataUploadInputView(context, control);
        } else if (control instanceof AbstractTableInput) {
            return new STableInputView(context, (AbstractTableInput) control);
        } else if (control instanceof VideoButton) {
            return new SYoutubeView(context, (VideoButton) control);
        } else if (control instanceof SnappiiButton) {
            return new SCustomButtonView(context, control);
        } else if (control instanceof ContainerControl) {
            return new MultiTabView(context, control);
        } else if (control instanceof VideoPlayer) {
            return SVideoPLayerView.createView(context, (VideoPlayer) control);
        } else if (control instanceof AdvancedMapControl) {
            return createMapView((AdvancedMapControl) control);
        } else if (control instanceof CommunityControl) {
            return SCommunityView.createView(context, (CommunityControl) control, requestor);
        } else if (control instanceof NotificationsControl) {
            return SNotificationView.createView(context, (NotificationsControl) control);
        } else if (control instanceof PdfViewerControl) {
            return new PdfViewer(context, control);
        } else if (control instanceof OfflineDataButton) {
            return new SOfflineButtonProgressView(context, control);
        } else if (control instanceof UniversalForm) {
            FormView formView = new FormView(context);
            // The form view is initialised with the control and a new database interactor before
            // it is returned.
            formView.initView(control, new FormValueDatabaseInteractor(context));
            return formView;
        } else if (control instanceof ShoppingCart) {
            SShoppingCartView cart = new SShoppingCartView(context);
            // The cart is set up through setControl with null as the second argument and a cell
            // factory built from its cell controls.
            cart.setControl((ShoppingCart) control, null, cellFactory((ShoppingCart) control));
            return cart;
        } else if (control instanceof AdvancedList && "advancedGallery".equals(control.getType())) {
            return new SAdvancedGalleryView(context, (AdvancedList) control, cellFactory((AdvancedList) control));
        } else if (control instanceof AdvancedList) {
            SAdvancedListView list = new SAdvancedListView(context);
            list.setControl((AdvancedList) control, null, cellFactory((AdvancedList) control));
            return list;
        }
        // String.valueOf turns a null type into the text "null", so the switch does not throw and
        // falls through to default.
        switch (String.valueOf(control.getType())) {
            case "web":
                return new SWebView(context, control);
            case "label":
                return new SSimpleLabelView(context, control);
            case "image":
                return new SImageView(context, control);
            case "offer":
                // Built from the context alone; the control is not passed to this view.
                return new SNotificationItemView(context);
            case "responses":
                return new SResponsesView(context, control, requestor);
            case "sectionBreaker":
                return new SSectionBreakerView(context, control);
            default:
                // Unknown types give null, so callers must handle a control that has no view.
                return null;
        }
    }

    /** Cells of a list control: card cells when a cell shows a card's "Number", else its cell controls. */
    private CellViewHolderFactory cellFactory(AdvancedControl control) {
        // With no app theme, both list background colors fall back to transparent.
        AppTheme theme = SnappiiApplication.getAppTheme();
        CellViewBackgroundProvider background = theme == null
                ? new CellViewBackgroundProvider(Color.TRANSPARENT, Color.TRANSPARENT)
                : new CellViewBackgroundProvider(theme.getListBackgroundColor(), theme.getListAltBackgroundColor());
        // The first cell control with a field id of "Number" selects card cells; cells that lack a
        // field id are skipped. For example, cells Name and Number give a
        // CardListCellViewHolderFactory, and cells Name and City give a
        // CustomCellViewHolderFactory.
        for (Control cell : control.getCellControls()) {
            if (cell instanceof HasFieldId && "Number".equals(((HasFieldId) cell).getFieldId().getId())) {
                return new CardListCellViewHolderFactory(control, this, background);
            }
        }
        return new CustomCellViewHolderFactory(control, this, background);
    }

    /** A map of the rows of its data source that belong to the row of the form being built, if any. */
    private SView createMapView(AdvancedMapControl control) {
        // Reads the form manager's current value at build time; with no current form the parent is
        // null.
        SFormValue form = SnappiiApplication.getFormManager().getCurrentValue();
        DatasourceItem parent = form != null ? form.getDatasourceItem() : null;
        // Type "geotrackingMap" picks the geotracking map, and any other type picks the general
        // map view.
        return "geotrackingMap".equals(control.getType())
                ? GeotrackingMapView.createView(context, control, parent)
                : AdvancedMapView.createView(context, control, parent);
    }

    /** The user's cards of the payment form that holds the card input; none outside a payment. */
    private static List<DatasourceItem> savedCards(CardInput card) {
        // Scans the config's forms for a PaymentControl that contains a control with this input's
        // control id; the first match's user cards are returned, otherwise a new empty list.
        for (Control form : SnappiiApplication.getConfig().getForms()) {
            if (form instanceof PaymentControl && form.getControlByControlId(card.getControlId()) != null) {
                return ((PaymentControl) form).getUserCards();
            }
        }
        return new ArrayList<>();
    }
}
