/*
 * Checks the Vkb validator's full and format checks against the same accepted list: "KRK" or
 * "KRH", two digits, an optional space, then a run of digits.
 */
package de.britero.easyclaim.test;

import junit.framework.TestCase;

import de.britero.easyclaim.validation.VkbClaimNumberValidator;

public class VkbClaimNumberValidatorTest extends TestCase {
    public void testValidateClaimNumber() throws Exception {
        String[] validNumbers = { "KRK15123456", "KRK141234", "KRH15123","KRH14 12345"};
        for (String n : validNumbers)
            assertTrue(n + " is not valid", new VkbClaimNumberValidator().validateClaimNumber(n));

        // The trailing run passes with three to six digits but fails with seven, as in
        // "KRK151234567", or with none, as in "KRK14"; a third letter other than K or H also
        // fails.
        String[] invalidNumbers = { "KRK151234567", "KRK14", "KXH15123","561412345"};
        for (String n : invalidNumbers)
            assertFalse(n + " is valid", new VkbClaimNumberValidator().validateClaimNumber(n));
    }

    public void testValidateClaimNumberFormat() throws Exception {
        String[] validNumbers = { "KRK15123456", "KRK141234", "KRH15123","KRH14 12345"};
        for (String n : validNumbers)
            assertTrue(n + " is not valid", new VkbClaimNumberValidator().validateClaimNumberFormat(n));

        String[] invalidNumbers = { "2KRK1512345", "KRK121234567", "KRK14","KXHF15123","561412345"};
        for (String n : invalidNumbers)
            assertFalse(n + " is valid", new VkbClaimNumberValidator().validateClaimNumberFormat(n));
    }
}
