package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.BasePhotoInput;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.OfflineDataButton;
import com.solrafen.snappii.config.controls.PdfViewerControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.WebControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the value of a control: the SValue subtype its views take, filled from a data-source row
 * when the row has the control's field, else from the control's default, else empty.
 */
public final class SValueFactory {

    private static final Pattern YOUTUBE_CODE = Pattern.compile("[?&]v=([^&#]+)");

    private SValueFactory() {
    }

    public static SValue createControlValue(Control control, DatasourceItem item) {
        return createControlValue(control, item, false);
    }

    /**
     * With empty, the value is empty whatever the row and the default hold, and is not a default.
     * Never null: a control without a value of its own gets a plain text value.
     */
    public static SValue createControlValue(Control control, DatasourceItem item, boolean empty) {
        SValue value = createEmpty(control);
        if (empty) {
            value.setDefault(false);
            return value;
        }
        String raw = null;
        if (item != null && control instanceof HasFieldId) {
            String fieldId = ((HasFieldId) control).getFieldId().getId();
            raw = fieldId != null ? item.getRawValues().get(fieldId) : null;
        }
        if (raw != null) {
            value = fill(value, control, raw);
            value.setDefault(false);
        } else if (control instanceof TextInput && StringUtils.isNotBlank(((TextInput) control).getDefaultValue())) {
            value = fill(value, control, ((TextInput) control).getDefaultValue());
            value.setDefault(true);
        } else if (control instanceof DatetimeInput && StringUtils.isNotBlank(((DatetimeInput) control).getDefaultValue())) {
            ((SCalendarValue) value).setNow(((DatetimeInput) control).getDataType());
            value.setDefault(true);
        } else if (control instanceof VideoPlayer && StringUtils.isNotBlank(((VideoPlayer) control).getVideoUrl())) {
            ((SVideoValue) value).setPath(((VideoPlayer) control).getVideoUrl());
            value.setEmpty(false);
        } else if (control instanceof VideoButton && StringUtils.isNotBlank(((VideoButton) control).getVideoUrl())) {
            value.setTextValue(youtubeVideoCode(((VideoButton) control).getVideoUrl()));
            value.setEmpty(false);
        }
        return value;
    }

    /**
     * The value of a data-source field of the given type: a location for "location" (empty when
     * the text is not "latitude, longitude"), an image for "image", else text.
     */
    public static SValue createFieldValue(String fieldId, String type, String raw) {
        SValue value;
        if ("location".equals(type)) {
            value = new SLocationValue();
            value.setControlId(fieldId);
        } else if ("image".equals(type)) {
            value = new SImageValue(fieldId);
        } else {
            value = new SValue(fieldId);
        }
        value.setTextValue(raw);
        value.setEmpty(StringUtils.isBlank(raw));
        if (value.isEmpty()) {
            return value;
        }
        if (value instanceof SLocationValue) {
            try {
                SLocationValue parsed = LocationUtils.parseLocation(raw, fieldId);
                ((SLocationValue) value).setLatitude(parsed.getLatitude());
                ((SLocationValue) value).setLongitude(parsed.getLongitude());
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                value.setEmpty(true);
            }
        } else if (value instanceof SImageValue) {
            ((SImageValue) value).setPath(raw);
        }
        return value;
    }

    /** The video code of a YouTube link: its "v" parameter, else its last path part. */
    private static String youtubeVideoCode(String url) {
        Matcher matcher = YOUTUBE_CODE.matcher(url);
        return matcher.find() ? matcher.group(1) : url.substring(url.lastIndexOf('/') + 1);
    }

    private static SValue createEmpty(Control control) {
        String controlId = control.getControlId();
        if (control instanceof MultipleChoiceList) {
            return new SListValue(controlId);
        } else if (control instanceof RadioInput) {
            return new SRadioInputValue(controlId);
        } else if (control instanceof DatetimeInput) {
            return new SCalendarValue(controlId);
        } else if (control instanceof BasePhotoInput) {
            return new SImageValue(controlId);
        } else if (control instanceof CodeInput) {
            return new SCodeValue(controlId);
        } else if (control instanceof VideoInput || control instanceof VideoPlayer) {
            return new SVideoValue(controlId);
        } else if (control instanceof LocationInput) {
            SLocationValue location = new SLocationValue();
            location.setControlId(controlId);
            return location;
        } else if (control instanceof MultiplePhotoInput) {
            return new SPhotoSetValue(controlId);
        } else if (control instanceof CardInput) {
            return new SCardInputValue(controlId);
        } else if (control instanceof FileUploadInput) {
            return new SDataUploadValue(controlId);
        } else if (control instanceof AbstractTableInput) {
            return new STableInputValue(controlId);
        } else if (control instanceof TableSelectionControl) {
            return new STableSelectionValue(controlId);
        } else if (control instanceof ContainerControl) {
            SContainerValue container = new SContainerValue(controlId);
            for (SnappiiPage page : control.getPages()) {
                container.getPages().add(new SContainerValue.Page(page.getPageId()));
            }
            return container;
        } else if (control instanceof PdfViewerControl) {
            return new SPdfFormValue(controlId);
        } else if (control instanceof OfflineDataButton) {
            return new SOfflineDataPreloadValue(controlId);
        } else if (control instanceof UniversalForm || control instanceof AdvancedList || control instanceof ShoppingCart) {
            return new SFormValue(controlId);
        } else if (control instanceof WebControl) {
            return webValue((WebControl) control);
        } else if (control instanceof CommunityControl) {
            SQuestionsValue questions = new SQuestionsValue();
            questions.setControlId(controlId);
            return questions;
        }
        return new SValue(controlId);
    }

    /** The page a web control shows, as its definition gives it. */
    private static SWebViewValue webValue(WebControl control) {
        SWebViewValue value = new SWebViewValue(control.getControlId());
        value.setUrl(control.getUrl());
        value.setHtml(control.getHtml());
        value.setCodeSource(control.getCodeSource());
        value.setZipFileUrl(control.getZipFileUrl());
        value.setIndexPath(control.getIndexPath());
        value.setPDFViewer(control.isPDFViewer());
        value.setNewWebTab(control.isNewWebTab());
        return value;
    }

    /**
     * The value holding the stored text in the form its type keeps (a list value is made anew, with
     * the items as its initial data).
     */
    private static SValue fill(SValue value, Control control, String raw) {
        boolean empty = StringUtils.isBlank(raw);
        value.setTextValue(raw);
        value.setEmpty(empty);
        if (empty) {
            return value;
        }
        if (value instanceof SListValue) {
            Set<String> items = new LinkedHashSet<>();
            for (String item : StringUtils.splitByWholeSeparator(raw, ((MultipleChoiceList) control).getDelimiter().trim())) {
                if (StringUtils.isNotBlank(item)) {
                    items.add(item.trim());
                }
            }
            SListValue list = new SListValue(control.getControlId(), items);
            list.setTextValue(raw);
            return list;
        } else if (value instanceof SCalendarValue) {
            Calendar calendar = DateTimeUtils.parseStoredDate(raw);
            ((SCalendarValue) value).setCalendar(calendar);
            value.setEmpty(calendar == null);
        } else if (value instanceof SLocationValue) {
            // A row's location that is not "latitude, longitude" leaves the value empty.
            try {
                SLocationValue parsed = LocationUtils.parseLocation(raw, control.getControlId());
                ((SLocationValue) value).setLatitude(parsed.getLatitude());
                ((SLocationValue) value).setLongitude(parsed.getLongitude());
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                value.setEmpty(true);
            }
        } else if (value instanceof SPhotoSetValue) {
            List<SPhotoSetValue.PhotoItem> photos = new ArrayList<>();
            for (String url : StringUtils.split(raw, ',')) {
                photos.add(new SPhotoSetValue.PhotoItem(url.trim(), null));
            }
            ((SPhotoSetValue) value).setData(photos);
        } else if (value instanceof SFileValue && !(value instanceof SCodeValue)) {
            ((SFileValue) value).setPath(raw);
        } else if (value instanceof SWebViewValue) {
            ((SWebViewValue) value).setUrl(raw);
        }
        return value;
    }
}
