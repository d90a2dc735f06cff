package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.widget.EditText;

/**
 * This class implements the TextWatcher for the Pzu Claim Number. It is also the second part
 * of the InputFilter, because we can not deny entries.
 */
public class PzuClaimNumberTextWatcher extends ClaimNumberTextWatcher {

    /**
     * This method does not do anything. The Pzu claim number has no delimiters.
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
        filterArray[0] = new InputFilter.LengthFilter(15);
        // AllCaps runs after the length filter, so letters are stored upper case whatever the
        // keyboard sends.
        filterArray[1] = new InputFilter.AllCaps();
        editText.setFilters(filterArray);
        // The key listener does not block punctuation; afterTextChanged removes it afterwards.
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
                // Every occurrence of that character is removed at once; later duplicates in the
                // loop then find nothing left to replace.
                replaced = replaced.replace(Character.toString(character), "");
            }
        }
        // Writing back only on a change keeps the watcher from calling itself again endlessly.
        if (!replaced.equals(editable.toString())) {
            int index = editable.toString().length();
            editable.replace(0, index, replaced);
        }
    }
}
