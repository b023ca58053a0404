/*
 * Shows a single-line or multi-line text field built from a TextInput config, where createView
 * picks the keyboard type, formatting watchers and validation rules from the data type. Typed text
 * passes through a TextWatcher into textChanged, which updates the held SValue in place and
 * reports user input. It then either validates at once or, when the SViewListener wants values,
 * waits for 700 ms without typing before it validates and notifies. setValue writes values from
 * code back into the field, and the settingValue flag makes textChanged ignore the watcher
 * callbacks this causes. Currency fields swap between a formatting watcher when unfocused and a
 * raw-text watcher when focused, and an optional microphone button inserts recognized speech at
 * the cursor.
 */
package com.solrafen.snappii.ui.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.speechtotext.SpeechToTextDialogFragment;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.validation.CompoundValidation;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class STextInputView extends SEditTextView implements
        ActivityLifecycleListener, LazyView, ViewLifecycleListener,
        SpeechToTextDialogFragment.SpeechListener, SCanBeCleared, SView<SValue> {

    /**
     * Set by createView, and read by setValue to decide whether to show the text as currency.
     */
    private DataType dataType;

    /**
     * textChanged changes this object in place, so setValue must have run first; until then the
     * watchers skip their callbacks because getValue returns null.
     */
    private SValue value;

    private SValue defaultValue;

    /**
     * Starts as DUMMY, but onDestroyView sets it to null, which is why every use checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Both watchers are kept in fields so CurrencyFocusChangeListener can remove and re-add the
     * very same instances.
     */
    protected CurrencyFormatter currencyFormatter;
    protected TextValueChangeListener textValueChangeListener;

    /**
     * Posts the delayed change notification that postOnValueChanged uses to wait for typing to
     * stop.
     */
    private final Handler handler = new Handler();

    /**
     * Stays null when neither the data type nor a max value adds a rule; validate then does
     * nothing and isValid stays true.
     */
    private Validation validation;
    private boolean isValid = true;
    private SpeechToTextDialogFragment speechToTextDialog = null;
    /**
     * True only while setValue is calling setText, so that the change it causes is not treated as
     * typing.
     */
    private boolean settingValue;

    public STextInputView(Context context, String themeName) {
        super(context, themeName);
    }

    @Override
    public void getLazyValue(LazyValueCallback lazyValueCallback) {
        // The value is held locally, so the callback runs at once on the calling thread.
        lazyValueCallback.onValueReceived(getValue());
    }

    public static SView createView(Context context, TextInput textInput) {
        STextInputView textView = new STextInputView(context, textInput.getInputThemeName());
        textView.setControlId(textInput.getControlId());

        if (StringUtils.isNotBlank(textInput.getPlaceHolder())) {
            textView.setHint(textInput.getPlaceHolder());
        }

        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setRequired(textInput.isRequired());

        // The default is only stored here; it is not written into the field.
        if (StringUtils.isNotBlank(textInput.getDefaultValue())) {
            SValue defaultValue = new SValue();
            defaultValue.setTextValue(textInput.getDefaultValue());
            textView.setDefaultValue(defaultValue);
        }

        DataType dataType = textInput.getDataType();
        textView.setDataType(dataType);

        // Built up by OR-ing flags; a scrollable input starts with the multi-line flag, and the
        // data-type branch adds its class bits on top.
        int inputType = 0;
        CompoundValidation validation = new CompoundValidation();

        if (textInput.isScrollable()) {
            inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;

            textView.setAutoExtension(textInput.getAutoExtension());

            // The context must be a SnappiiContext. Config sizes are scaled, for example a max
            // height of 100 with scale 2.0 gives 200 pixels.
            SnappiiContext snappiiContext = (SnappiiContext) context;
            double scale = snappiiContext.getSnappiiResources().getScale();
            textView.setMaxHeight((int) (textInput.getMaxHeight() * scale));

            if (textInput.getFrame() != null) {
                textView.setMinHeight((int)(textInput.getFrame().getHeight() * scale));
            }
            // Multi-line text is anchored to the top left, which replaces the centered gravity set
            // above.
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
        }

        // Number and currency get a signed decimal keypad; their only validation rule is the
        // max-number check added below.
        if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (DataType.WEB_SITE.equals(dataType)) {
            inputType |= InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            validation.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_PHONE;
            validation.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(dataType)) {
            inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            validation.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if (DataType.PASSWORD.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (DataType.CUSTOM.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT;
            Instructions instructions = textInput.getInstructions();
            // A custom type without a non-empty regex gets no validation rule at all.
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                String validationRegex = instructions.getValidationRegex();
                validation.add(ValidationsFactory.customRegex(validationRegex));
            }
        }

        // A currency field starts unfocused, so only the formatter watcher is attached;
        // textValueChangeListener is created now but added only when the field gains focus.
        if (DataType.CURRENCY.equals(dataType)) {
            textView.currencyFormatter = new CurrencyFormatter(textView);
            textView.textValueChangeListener = new TextValueChangeListener(textView);
            textView.addTextChangedListener(textView.currencyFormatter);
            textView.setOnFocusChangeListener(new CurrencyFocusChangeListener(textView));
            textView.setOnEditorActionListener(new EditorActionListener(textView));  // to hide keyboard by 'Done' button
            textView.setKeyPreImeListener(new CurrencyKeyPreImeListener(textView));
        } else if (DataType.PHONE.equals(dataType)) {
            // The formatting watcher is added first, so the value watcher receives the already
            // formatted text; setValue later strips non-digits through clearPhoneNumber.
            textView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            textView.addTextChangedListener(new TextValueChangeListener(textView));
        } else if (DataType.SSN.equals(dataType)) {
            // SSN and ZIP input passes through a MaskTextWatcher with its pattern before the value
            // watcher sees it, and each type gets its own validation rule.
            String ssnMask = "###-##-####";
            textView.addTextChangedListener(new MaskTextWatcher(ssnMask));
            textView.addTextChangedListener(new TextValueChangeListener(textView));
            validation.add(ValidationsFactory.ssn());
        } else if (DataType.ZIP.equals(dataType)) {
            String zipMask = "#####-####";
            textView.addTextChangedListener(new MaskTextWatcher(zipMask));
            textView.addTextChangedListener(new TextValueChangeListener(textView));
            validation.add(ValidationsFactory.zip());
        } else {
            textView.addTextChangedListener(new TextValueChangeListener(textView));
        }

        // A max value of 0 means no limit. Number and currency get a numeric ceiling as a
        // BigDecimal, while every other type gets a character-count rule with the same number.
        if (textInput.getMaxValue() != 0) {
            if (dataType == DataType.NUMBER || dataType == DataType.CURRENCY){
                validation.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
            } else {
                validation.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
            }
        }

        // Leaving the field null when no rule was added lets validate skip all work.
        if (!validation.isEmpty()) {
            textView.validation = validation;
        }

        // SSN and ZIP use a digits-only key listener, so the inputType computed above is never
        // applied to them, including any multi-line flag.
        if (DataType.SSN.equals(dataType) || DataType.ZIP.equals(dataType)) {
            textView.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        } else {
            textView.setInputType(inputType);
        }

        textView.setTypeface(StylingUtils.getTypeFaceOneOf(textInput.getCustomFontName()));
        
        if(textInput.isShowSpeechToText()) {
            textView.addSpeechToTextButton();
        }

        return textView;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * The icon goes in at index 0 of afterTextGroup, so it sits before anything else in that
     * group, and a tap starts the permission check.
     */
    protected void addSpeechToTextButton() {
        final ImageView micView = new ImageView(getContext());
        final LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        micView.setLayoutParams(viewLayoutParams);
        micView.setImageResource(R.drawable.ic_mic_black_32dp);
        micView.setClickable(true);
        micView.setBackgroundColor(Color.TRANSPARENT);
        micView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        micView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndStartRecord();
            }
        });
        afterTextGroup.addView(micView, 0);
    }

    /**
     * Looks up the control's data type in the global config by id instead of using the dataType
     * field, and does nothing when no config is loaded. For a phone control, "(212) 555-0100"
     * becomes "2125550100".
     */
    private void clearPhoneNumber(SValue value) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        Control control = config.getControlById(controlId);

        if (control instanceof TextInput) {
            boolean isPhone = ((TextInput) control).getDataType() == DataType.PHONE;

            if (isPhone) {
                value.setTextValue(value.getTextValue().replaceAll("\\D", ""));
            }
        }
    }

    @Override
    public void setValue(SValue value) {
        // Works on the clone made for this control id, not on the caller's object, and phone
        // digits are cleaned before the text is shown.
        this.value = value.clone(getControlId());

        clearPhoneNumber(this.value);

        // The watchers see this text but must not take it as typed (textChanged skips it).
        settingValue = true;
        if (this.value.isEmpty()) {
            setText("");
        } else if (DataType.CURRENCY.equals(getDataType())) {
            String textValue = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
            setText(textValue);
        } else {
            setText(this.value.getTextValue());
        }
        settingValue = false;
    }

    private void notifySViewListener() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /**
     * A status of 0 means valid. The error is shown only for invalid, non-empty text, so an empty
     * field never shows the validation error; updateState then redraws, and needRequiredState
     * takes invalid input into account.
     */
    private void validate() {
        if (validation != null) {
            isValid = validation.validate(getValue()).getStatus() == 0;
            InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
            if (instructionsPresenter != null) {
                if (!isValid && getValue() != null && !StringUtils.isEmpty(getValue().getTextValue())) {
                    instructionsPresenter.showError();
                } else {
                    instructionsPresenter.hideError();
                }
            }
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // Invalid input turns on the same state as an unfilled required field.
        return super.needRequiredState() || validation != null && !isValid;
    }

    /**
     * Receives already normalized text from a watcher; for currency this is the plain number, not
     * the formatted display.
     */
    public void textChanged(String text) {
        if (settingValue) {
            return;
        }
        SValue value = getValue();
        // Marks the value as edited by the user, so it no longer counts as the default.
        value.setDefault(false);
        value.setTextValue(text);
        value.setEmpty(StringUtils.isEmpty(text));
        if (listener != null) {
            listener.onUserInput();
        }

        postOnValueChanged();
    }

    /**
     * Each call cancels anything already posted, so only the last call in a burst takes effect.
     * For example, typing three characters 200 ms apart gives one validate-and-notify call 700 ms
     * after the third. When no listener wants values, validation runs at once and nothing is
     * notified.
     */
    public void postOnValueChanged() {
        handler.removeCallbacksAndMessages(null);
        if (sViewListener != null && sViewListener.wantReceive()) {
            handler.postDelayed(onValueChangedRunnable, 700);
        } else {
            validate();
        }
    }

    /**
     * Validation runs before the notification, so the listener gets the value after the error
     * display and state are up to date.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            validate();
            notifySViewListener();
        }
    };

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void clear() {
        // Marks the held value empty and re-applies it; setValue then writes "" with settingValue
        // set, so no typing is reported.
        SValue value = getValue();
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    /**
     * Pressing Back before the keyboard handles it clears focus, which makes
     * CurrencyFocusChangeListener format the text as currency again.
     */
    private static class CurrencyKeyPreImeListener implements SEditTextView.KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                textViewRef.get().clearFocus();
            }
        }
    }

    /**
     * Enter, Back or the Done action clears focus and hides the keyboard, and returning true
     * consumes the event; any other action is left to default handling.
     */
    private static class EditorActionListener implements TextView.OnEditorActionListener {
        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
                Utils.hideKeyboard(textView.getContext(), textView);
                return true;
            }
            return false;
        }
    }

    /**
     * Each branch removes the active watcher before setText and adds the other watcher afterwards,
     * so the reformatting causes no textChanged call. On focus the field shows the plain number
     * for editing, and on blur it shows the currency text.
     */
    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            STextInputView textView = textViewRef.get();
            if (hasFocus) {
                textView.removeTextChangedListener(textView.currencyFormatter);
                String text = textView.getText().toString();
                String val = Utils.getBigDecimalFromCurrency(text);
                textView.setText(val);
                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                textView.removeTextChangedListener(textView.textValueChangeListener);
                String text = textView.getText().toString();
                text = Utils.convertBigDecimalToCurrency(text);
                textView.setText(text);
                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }

    /**
     * Passes the field text unchanged to textChanged, and does nothing while the view has no value
     * yet.
     */
    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.textChanged(s.toString());
            }
        }
    }

    /**
     * Converts the shown currency text back to a plain number before textChanged stores it, so the
     * SValue never holds the formatted string.
     */
    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.textChanged(Utils.getBigDecimalFromCurrency(s.toString()));
            }
        }
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Keeps the value's enabled flag in step with the view, if a value has been set.
        super.setViewEnabled(enabled);

        if (value != null) {
            value.setEnabled(enabled);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Keeps the value's visible flag in step with the view, if a value has been set.
        ViewUtils.setVisible(this, visible);

        if (value != null) {
            value.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    // speech to text
    private void checkPermissionAndStartRecord() {
        // The context must be an RxPermissionDispatcherActivity.
        final RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());

        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.RECORD_AUDIO).subscribe(permissionResult -> {
            // If the permission is missing from the manifest, an error toast is shown. If it is
            // granted, the dialog opens. If it is denied, the rationale appears only when the
            // system says it should; otherwise nothing happens.
            if (!permissionResult.isContainsInManifest()) {
                Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
            } else if (permissionResult.isGranted()) {
                startSpeechToText();
            } else {
                boolean shouldShowRequestPermissionRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(), Manifest.permission.RECORD_AUDIO);
                if (shouldShowRequestPermissionRationale) {
                    doShowRationale();
                }
            }
        });
    }

    private void startSpeechToText() {
        String cancelString = Utils.getLocalString("speechStopButton", "Stop");
        String titleString = Utils.getLocalString("speechTitle", "Say something");

        // Kept in a field so onPause can dismiss it; this view receives the result through
        // onSuccess and onError.
        speechToTextDialog = SpeechToTextDialogFragment.Companion.newInstance(titleString, cancelString, this);
        speechToTextDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), speechToTextDialog.getClass().getName());
    }

    private void doShowRationale() {
        // The message is a fixed English string, while the button labels are looked up with
        // fallbacks.
        final String message = "Microphone permission is needed for speech to text";
        String settingsButton = Utils.getLocalString("settingsButton", "Settings");
        String cancelButton = Utils.getLocalString("cancelButton", "Cancel");

        PermissionDialog dialog = PermissionDialog.Builder.withContext(getContext())
                .setMessage(message)
                .setOpenSettingsButton(settingsButton)
                .setNegativeButtonText(cancelButton)
                .build();
        dialog.showExplanation();
    }

    @Override
    public void onSuccess(String text){
        // Blank results are ignored and leave the field unchanged.
        if (StringUtils.isNotBlank(text)) {
            // insert recognized text at the cursor position
            int cursorPosition = editText.getSelectionStart();
            Editable editable = editText.getText();
            editable.insert(cursorPosition, text);

            String textValue = editText.getText().toString();

            SValue value = this.value;
            // Falls back to a new value for this control if setValue has never run.
            if (value == null) {
                value = new SValue(getControlId());
            }

            value.setDefault(false);
            value.setTextValue(textValue);
            value.setEmpty(StringUtils.isEmpty(textValue));

            // Re-applies the whole field text through setValue, which rewrites the field with
            // settingValue set, then reports input and schedules validation as typing would.
            setValue(value);

            listener.onUserInput();
            postOnValueChanged();
        }
    }

    @Override
    public void onError(String message) {
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        // Dismisses the speech dialog on pause so it does not outlive the screen.
        if (speechToTextDialog != null) {
            speechToTextDialog.dismiss();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroyView() {
        // Cancels any pending notification and drops both listeners, so nothing is delivered after
        // the view is destroyed.
        handler.removeCallbacksAndMessages(null);

        sViewListener = null;
        listener = null;
    }
}
