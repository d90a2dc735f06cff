/*
 * Types keys one at a time into a new EditText set up by each brand's ClaimNumberTextWatcher, then
 * compares the resulting text. Each key is a separate edit, as when typing on a keyboard, so the
 * watcher reacts after every character.
 */
package de.britero.easyclaim.text;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import de.britero.easyclaim.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The claim number fields of the brands: delimiters inserted or stray characters removed while
 * typing.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimNumberTextWatcherTest {

    /**
     * prepareInput must run before any key is typed. Appending one character per call fires the
     * field's text change callbacks once per key.
     */
    private static String typeInto(ClaimNumberTextWatcher watcher, String keys) {
        EditText field = new EditText(App.get());
        watcher.prepareInput(field);
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
        return field.getText().toString();
    }

    @Test
    public void delimitersAreInsertedWhileTyping() {
        assertEquals("2015.11.05.00288.7", typeInto(new DevkClaimNumberTextWatcher(), "20151105002887"));
        assertEquals("58-5879343-22", typeInto(new BaseClaimNumberTextWatcher(), "58587934322"));
        // the length filter stops input after the last delimited part
        assertEquals("58-5879343-22", typeInto(new WwClaimNumberTextWatcher(), "585879343229"));
    }

    @Test
    public void strayCharactersAreRemoved() {
        // The dash and the space are removed, while letters and digits keep their order.
        assertEquals("PL201502", typeInto(new PzuClaimNumberTextWatcher(), "PL-2015 02"));
        assertEquals("KRH1412345", typeInto(new VkbClaimNumberTextWatcher(), "KRH14 12345"));
    }
}
