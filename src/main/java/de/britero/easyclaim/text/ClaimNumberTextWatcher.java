package de.britero.easyclaim.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Base of the branding-specific claim number watchers: every change of the text is handed to
 * {@link #insertDelimiters(Editable)}.
 */
public abstract class ClaimNumberTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Changing the editable here calls afterTextChanged again. Implementations must leave
        // already formatted text untouched, or the calls never end.
        insertDelimiters(editable);
    }

    /**
     * Brings the text into the display format of the claim number, e.g. by inserting delimiters.
     */
    protected abstract void insertDelimiters(Editable editable);

    /**
     * Attaches this watcher to the field and restricts its input to the claim number's characters
     * and length.
     */
    public abstract void prepareInput(EditText editText);
}
