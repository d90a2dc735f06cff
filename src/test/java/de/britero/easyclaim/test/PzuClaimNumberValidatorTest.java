/*
 * Checks the Pzu validator at two levels: validateClaimNumberFormat judges only the shape, "PL"
 * then thirteen digits, while validateClaimNumber must also reject digits that form no real
 * calendar date. isLeapYear decides whether 29 February counts. Each case builds a fresh
 * validator, so no state carries between checks.
 */
package de.britero.easyclaim.test;

import junit.framework.TestCase;

import de.britero.easyclaim.validation.PzuClaimNumberValidator;

public class PzuClaimNumberValidatorTest extends TestCase {
    public void testValidateClaimNumber() throws Exception {
        // Read as "PL", year, month, day, then five digits: "PL2012022912345" is 29 February 2012,
        // which passes only because 2012 is a leap year.
        String[] validNumbers = { "PL2015021100872", "PL2015012802495", "PL2015021100847","PL2015021100927", "PL2015013100394",
                "PL2014121702549", "PL2015021001438", "PL2015021002947","PL2015021002646", "PL2015021002668","PL2012022912345"};
        for (String n : validNumbers)
            assertTrue(n + " is not valid.", new PzuClaimNumberValidator().validateClaimNumber(n));


        // The later cases are well formed but hold impossible dates: year 0999, month 13, day 34,
        // all zeros, and 30 and 31 February. These show the date is checked, not just its digits.
        // The last two are too short to hold the prefix.
        String[] invalidNumbers = { "2015021100872", "PL201501276802495", "PL2015100847","PL201502FD1100927", "PL2015013100394DSF",
                "PLL2014121702549", "PPL20150210038", "P20152021002947","L2015021002646", "PL201502100266","PL0999021112345","PL2015131312345"
                ,"PL2015113412345","PL0000000000000","PL2015023012345","PL2015023112345","","P"};

        for (String n : invalidNumbers)
            assertFalse(n + " is valid.", new PzuClaimNumberValidator().validateClaimNumber(n));
    }

    public void testIsLeapYear() {
        int leapyears[] = {1804,1808,1812,1816,1820,1824,1828,1832,1836,1840,1844,1848,1852,1856,1860,1864,1868,
                1872,1876,1880,1884,1888,1892,1896,1904,1908,1912,1916,1920,1924,1928,1932,1936,1940,1944,
                1948,1952,1956,1960,1964,1968,1972,1976,1980,1984,1988,1992,1996,2000,2004,2008,2012,2016,
                2020,2024,2028,2032,2036,2040,2044,2048,2052,2056,2060,2064,2068,2072,2076,2080,2084,2088,
                2092,2096,2104};

        for (int ly : leapyears)
            assertTrue(ly+" is not a leap year.", new PzuClaimNumberValidator().isLeapYear(ly));

        // 1700 and 1900 are centuries not divisible by 400, so they are not leap years, unlike
        // 2000 above; 1813 and 2001 to 2003 are not divisible by four.
        int noLeapYears[] = {1700,1813,1900,1950,2001,2002,2003,2010,2014};
        for (int nly : noLeapYears)
            assertFalse(nly+" is a leap year.", new PzuClaimNumberValidator().isLeapYear(nly));
    }

    public void testValidateClaimNumberFormat() throws Exception {
        // The same real dates as the full-check list above, so each of these passes both checks.
        String[] validNumbers = { "PL2015021100872", "PL2015012802495", "PL2015021100847","PL2015021100927", "PL2015013100394",
                "PL2014121702549", "PL2015021001438", "PL2015021002947","PL2015021002646", "PL2015021002668"};
        for (String n : validNumbers)
            assertTrue(n + " has not a valid format.", new PzuClaimNumberValidator().validateClaimNumberFormat(n));


        // Each case breaks only the shape: a wrong length such as 17 or 12 characters, letters
        // among the digits, or a doubled, partial or missing prefix.
        String[] invalidNumbers = { "2015021100872", "PL201501276802495", "PL2015100847","PL201502FD1100927",
                "PL2015013100394DSF", "PLL2014121702549", "PPL20150210038", "P20152021002947","L2015021002646",
                "PL201502100266"};

        for (String n : invalidNumbers)
            assertFalse(n + " has a valid format.", new PzuClaimNumberValidator().validateClaimNumberFormat(n));
    }

}
