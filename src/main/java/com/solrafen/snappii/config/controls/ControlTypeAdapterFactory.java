/*
 * A Gson factory that reads each Control from JSON as the subclass its "type" text names, and
 * writes each Control with its runtime class. It only serves requests for exactly Control. Both
 * directions hand off to Gson's next adapter for the chosen class, passing this factory so Gson
 * skips it and the call does not loop back here.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a control of the config as the class its "type" field names; a type not listed here
 * (label, image...) reads as a plain Control.
 */
public class ControlTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Some keys share a class ("advancedList" and "advancedGallery" both give AdvancedList, "map"
     * and "geotrackingMap" both give AdvancedMapControl), so only getType tells those controls
     * apart.
     */
    private static final Map<String, Class<? extends Control>> TYPES = new HashMap<>();

    static {
        TYPES.put("form", UniversalForm.class);
        TYPES.put("login", LoginControl.class);
        TYPES.put("signUp", SignUpControl.class);
        TYPES.put("payment", PaymentControl.class);
        TYPES.put("pdfForm", PdfForm.class);
        TYPES.put("pdfViewer", PdfViewerControl.class);
        TYPES.put("container", ContainerControl.class);
        TYPES.put("text", TextInput.class);
        TYPES.put("code", CodeInput.class);
        TYPES.put("photo", BasePhotoInput.class);
        TYPES.put("drawing", DrawingInput.class);
        TYPES.put("video", VideoInput.class);
        TYPES.put("location", LocationInput.class);
        TYPES.put("card", CardInput.class);
        TYPES.put("multipleChoice", MultipleChoiceList.class);
        TYPES.put("multiplePhoto", MultiplePhotoInput.class);
        TYPES.put("boolean", BooleanInput.class);
        TYPES.put("radio", RadioInput.class);
        TYPES.put("datetime", DatetimeInput.class);
        TYPES.put("fileUpload", FileUploadInput.class);
        TYPES.put("calculated", CalculatedField.class);
        TYPES.put("dsCalculated", DSCalculatedField.class);
        TYPES.put("multilineEntry", MultilineEntryInput.class);
        TYPES.put("table", TableInput.class);
        TYPES.put("tableSelection", TableSelectionControl.class);
        TYPES.put("button", SnappiiButton.class);
        TYPES.put("calculateButton", CalculateButton.class);
        TYPES.put("selectButton", SelectButton.class);
        TYPES.put("shareButton", ShareButton.class);
        TYPES.put("youtube", VideoButton.class);
        TYPES.put("videoPlayer", VideoPlayer.class);
        TYPES.put("community", CommunityControl.class);
        TYPES.put("offers", NotificationsControl.class);
        TYPES.put("offlineData", OfflineDataButton.class);
        TYPES.put("advancedList", AdvancedList.class);
        TYPES.put("advancedGallery", AdvancedList.class);
        TYPES.put("shoppingCart", ShoppingCart.class);
        TYPES.put("map", AdvancedMapControl.class);
        TYPES.put("geotrackingMap", AdvancedMapControl.class);
        TYPES.put("web", WebControl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only the exact Control type is handled; a field declared as a subclass, such as
        // TextInput, is read as that class by Gson without any lookup of "type".
        if (type.getRawType() != Control.class) {
            return null;
        }
        // Inside the anonymous adapter, this would mean the adapter, but getDelegateAdapter needs
        // the factory in order to skip it.
        TypeAdapterFactory self = this;
        return (TypeAdapter<T>) new TypeAdapter<Control>() {
            @Override
            public void write(JsonWriter out, Control control) throws IOException {
                if (control == null) {
                    out.nullValue();
                    return;
                }
                // Using the runtime class writes the subclass's own fields as well; a plain
                // Control gets the adapter that comes after this factory, so it is not written
                // through here again.
                write(out, control, control.getClass());
            }

            private <C extends Control> void write(JsonWriter out, Control control, Class<C> controlClass) throws IOException {
                gson.getDelegateAdapter(self, TypeToken.get(controlClass)).write(out, controlClass.cast(control));
            }

            @Override
            public Control read(JsonReader in) throws IOException {
                // The whole object is parsed into a tree first because "type" can come after the
                // other fields in the JSON.
                JsonElement element = Streams.parse(in);
                if (element.isJsonNull()) {
                    return null;
                }
                JsonObject object = element.getAsJsonObject();
                // A missing or unlisted type falls back to Control: "signUp" gives SignUpControl,
                // while "label" gives a plain Control.
                Class<? extends Control> controlClass = object.has("type")
                        ? TYPES.getOrDefault(object.get("type").getAsString(), Control.class)
                        : Control.class;
                return gson.getDelegateAdapter(self, TypeToken.get(controlClass)).fromJsonTree(object);
            }
        };
    }
}
