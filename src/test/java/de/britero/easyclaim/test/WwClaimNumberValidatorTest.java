/*
 * Checks only the full validateClaimNumber of the Ww validator: every listed number must pass,
 * whether written as eleven plain digits or split by hyphens into two, seven and two digits.
 */
package de.britero.easyclaim.test;

import junit.framework.TestCase;

import de.britero.easyclaim.validation.WwClaimNumberValidator;

public class WwClaimNumberValidatorTest extends TestCase {
    public void testValidateClaimNumber() throws Exception {
        String[] numbers = { "58633134096","99999999933", "11111111136", "22222222272",
                             "57218342822","51150427289","57725710416","57217562374",
                             "51150468719","57828985508","57859292954","57218404456",
                             "57218337263","57218070515", "57218301901","58860822301",
                             "58633206242","58196808801", "58197395548","58197469007",
                             "58-5879343-22", "58-7265519-68"};
        for (String n : numbers)
            assertTrue(n + " is not valid", new WwClaimNumberValidator().validateClaimNumber(n));

        // Has the same eleven-digit shape as the accepted numbers, so its rejection rests on the
        // digits themselves.
        assertFalse(new WwClaimNumberValidator().validateClaimNumber("57687391648"));
    }

}
