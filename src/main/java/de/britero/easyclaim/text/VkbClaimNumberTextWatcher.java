package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.widget.EditText;

/**
 * This class implements the TextWatcher for the Vkb Claim Number. It is also the second part
 * of the InputFilter, because we can not deny entries.
 */
public class VkbClaimNumberTextWatcher extends ClaimNumberTextWatcher {

    /**
     * We do not use this method and therefore we overwrite it with an empty method.
     */
    @Override
    protected void insertDelimiters(Editable editable) {
        //do nothing
    }

    /**
     * @see ClaimNumberTextWatcher#prepareInput(EditText)
     */
    @Override
    public void prepareInput(EditText editText) {
        editText.addTextChangedListener(this);
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(11);
        // AllCaps makes the prefix check in VkbClaimNumberValidator, which compares upper-case
        // strings, work with letters typed in lower case.
        filterArray[1] = new InputFilter.AllCaps();
        editText.setFilters(filterArray);
        editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.CHARACTERS, true));
    }

    /**
     * This method triggers if a change in the {@link Editable} is performed. This method only
     * deletes everything but numbers and letters.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String original = editable.toString();
        String replaced = original;
        for (char character : editable.toString().toCharArray()) {
            if (!Character.isLetterOrDigit(character)) {
                // Spaces are removed here as well, so the space stripping in the validator finds
                // none in text coming from this field.
                replaced = replaced.replace(Character.toString(character), "");
            }
        }
        // Only a real change is written back, because the replace calls this method again.
        if (!replaced.equals(editable.toString())) {
            int index = editable.toString().length();
            editable.replace(0, index, replaced);
        }
    }
}
