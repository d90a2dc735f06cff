package de.britero.easyclaim.test;

import junit.framework.TestCase;

import de.britero.easyclaim.validation.AllianzClaimNumberValidator;

import java.util.Calendar;

/**
 * Full validation accepts only some of the years that the format check accepts: ten years ago and
 * next year fail here, but "AS2063" and "AS2000" pass the format test below.
 */
public class AllianzClaimNumberValidatorTest extends TestCase {
    public void testValidateClaimNumber() throws Exception {
        // Valid shape is "AS", four year digits, a hyphen, then exactly eight digits. Every valid
        // case here uses this year or last year.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int lastYear = thisYear - 1;
        String[] validNumbers = { "AS" + thisYear + "-12345678", "AS" + thisYear + "-98765432", "AS" + lastYear + "-52947256","AS" + lastYear + "-83777372"};
        for (String n : validNumbers)
            assertTrue(n + " is not valid", new AllianzClaimNumberValidator().validateClaimNumber(n));

        // Each case breaks one rule: year out of range, seven or nine trailing digits, wrong
        // prefix, missing hyphen, or a letter among the digits.
        String[] invalidNumbers = { "AS" + (thisYear - 10) + "-12345678", "AS" + (thisYear + 1) + "-98765432", "AS" + lastYear + "-529472546","AS" + lastYear + "-8377732", "AA" + thisYear + "-12345678",
                thisYear + "-12345678","AS" + thisYear + "12345678","AASS" + thisYear + "-12345678","AS" + thisYear + "-1234F5678","AS" + thisYear + "-1234567888898","AS201-1234567888898"};
        for (String n : invalidNumbers)
            assertFalse(n + " is valid", new AllianzClaimNumberValidator().validateClaimNumber(n));

    }

    public void testValidateClaimNumberFormat() throws Exception {
        // Years 2063 and 2000 pass here, so the format check looks only at the layout and not at
        // the year.
        String[] validNumbers = { "AS2015-12345678", "AS2063-98765432", "AS2014-52947256","AS2000-83777372"};
        for (String n : validNumbers)
            assertTrue(n + "s format is not valid", new AllianzClaimNumberValidator().validateClaimNumberFormat(n));

        String[] invalidNumbers = { "HSD58-63313409", "99999999930000000", "1111111113323","222222222", "AS201512345678","AS2063-afg","AS201-52947256","A2000-837777372"};
        for (String n : invalidNumbers)
            assertFalse(n + "s format is valid", new AllianzClaimNumberValidator().validateClaimNumberFormat(n));
    }

}
