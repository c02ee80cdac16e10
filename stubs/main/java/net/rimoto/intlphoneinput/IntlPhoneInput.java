// Stand-in for net.rimoto.intlphoneinput.IntlPhoneInput (IntlPhoneInput library, not served by any registry).
// A LinearLayout holding an EditText for a phone number. Parsing and validation are handed on to Google's
// libphonenumber (com.googlecode.libphonenumber): a number typed without "+<country code>" is read as a number of
// the device locale's region. getNumber gives the number in E.164 form; the validity listener hears the number's
// validity after every change of the text.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {

    /** Told whether the number is valid after each change of the number. */
    public interface IntlPhoneInputListener {
        void done(View view, boolean isValid);
    }

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final EditText numberField;
    private String region;
    private IntlPhoneInputListener listener;

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        region = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);

        numberField = new EditText(context);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setSingleLine(true);
        Phonenumber.PhoneNumber example = phoneUtil.getExampleNumber(region);
        if (example != null) {
            numberField.setHint(phoneUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        }
        addView(numberField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.done(IntlPhoneInput.this, isValid());
                }
            }
        });
    }

    /**
     * Shows the number; one with a country code also makes its country the region for what is typed after.
     */
    public void setNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed != null) {
            String numberRegion = phoneUtil.getRegionCodeForNumber(parsed);
            if (numberRegion != null && !PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(numberRegion)) {
                region = numberRegion;
            }
        }
        numberField.setText(number);
    }

    /**
     * The number in E.164 form (e.g. +14155552671), or null when the text is not a phone number.
     */
    public String getNumber() {
        Phonenumber.PhoneNumber parsed = parse(numberField.getText().toString());
        return parsed == null ? null : phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber parsed = parse(numberField.getText().toString());
        return parsed != null && phoneUtil.isValidNumber(parsed);
    }

    public void setOnValidityChange(IntlPhoneInputListener listener) {
        this.listener = listener;
    }

    private Phonenumber.PhoneNumber parse(String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        try {
            return phoneUtil.parse(number, region);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
