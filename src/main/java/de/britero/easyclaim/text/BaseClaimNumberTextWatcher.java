package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * This class is there to automatically insert the delimiters in the {@link EditText}. It can be
 * used as default implementation.
 */
public class BaseClaimNumberTextWatcher extends ClaimNumberTextWatcher {

    /**
     * Method to insert the necessary delimiters (depends on the format of the schadennummer).
     *
     * @see ClaimNumberTextWatcher#insertDelimiters(Editable)
     */
    @Override
    public void insertDelimiters(Editable editable) {
        String original = editable.toString();

        String replaced = original.replace("-", "");

        StringBuilder stringBuilder = new StringBuilder(replaced);

        // Dashes are stripped first, so "1234567890" becomes "12-3456789-0" and re-running the
        // method on its own output changes nothing.
        if (replaced.length() > 2) {
            stringBuilder.insert(2, '-');
            if (replaced.length() > 9) {
                // Index 10 counts the first inserted dash: two digits, one dash, seven digits.
                stringBuilder.insert(10, '-');
            }
        }

        String toInsert = stringBuilder.toString();

        // Replacing the editable fires afterTextChanged again; this equality check stops the
        // recursion once the text is stable.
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
        // Eleven digits plus two dashes gives thirteen characters.
        filterArray[0] = new InputFilter.LengthFilter(13);
        editText.setFilters(filterArray);
        editText.setKeyListener(DigitsKeyListener.getInstance("1234567890-"));
    }
}
