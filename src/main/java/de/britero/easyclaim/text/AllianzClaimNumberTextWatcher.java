package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * This class implements the TextWatcher for the Allianz Claim Number. It is also the second part
 * of the InputFilter, because we can not deny entries.
 */
public class AllianzClaimNumberTextWatcher extends ClaimNumberTextWatcher {

    /**
     * We do not use this method and therefore we overwrite it with an empty method.
     */
    @Override
    protected void insertDelimiters(Editable editable) {
        // Do nothing
    }

    /**
     * @see ClaimNumberTextWatcher#prepareInput(EditText)
     */
    @Override
    public void prepareInput(EditText editText) {
        editText.addTextChangedListener(this);
        InputFilter[] filterArray = new InputFilter[1];
        // Eleven characters, all digits, since no delimiters are inserted and the key listener
        // below admits only digits.
        filterArray[0] = new InputFilter.LengthFilter(11);
        // setFilters replaces any filters set earlier on the field, so this length filter is the
        // only one left.
        editText.setFilters(filterArray);
        editText.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
    }

}
