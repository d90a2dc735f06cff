package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * This class implements the TextWatcher for the Devk Claim Number. It is also the second part
 * of the InputFilter, because we can not deny entries.
 */
public class DevkClaimNumberTextWatcher extends ClaimNumberTextWatcher {

    /**
     * This method inserts on position 4, 7, 10, 16 a point in the {@link Editable}.
     */
    @Override
    public void insertDelimiters(Editable editable) {
        String delimiter = ".";
        String original = editable.toString();
        String replaced = original.replace(delimiter, "");
        StringBuilder stringBuilder = new StringBuilder(replaced);
        // Each nested check reads the length without dots, while each insert index counts the dots
        // already added, so 4, 7 and 10 stand for digit positions 4, 6 and 8.
        if (replaced.length() > 4) {
            stringBuilder.insert(4, delimiter);
            if (replaced.length() > 6) {
                stringBuilder.insert(7, delimiter);
                if (replaced.length() > 8) {
                    stringBuilder.insert(10, delimiter);
                    if (replaced.length() > 13) {
                        // Sixteen is digit 13 plus three earlier dots, giving "1234.56.78.90123.4"
                        // for fourteen digits.
                        stringBuilder.insert(16, delimiter);
                    }
                }
            }
        }
        String toInsert = stringBuilder.toString();
        // Without this comparison the replace would trigger the watcher again on every pass and
        // never settle.
        if (!original.equals(toInsert)) {
            int index = original.length();
            editable.replace(0, index, toInsert);
        }
    }

    /**
     * @see ClaimNumberTextWatcher#prepareInput(EditText)
     */
    @Override
    public void prepareInput(EditText editText) {
        editText.addTextChangedListener(this);
        InputFilter[] filterArray = new InputFilter[1];
        // Fourteen digits plus four dots gives eighteen characters.
        filterArray[0] = new InputFilter.LengthFilter(18);
        editText.setFilters(filterArray);
        editText.setKeyListener(DigitsKeyListener.getInstance("1234567890."));
    }
}
