/*
 * Static helpers: one checks for exactly 17 characters, the other swaps letters for digits.
 */
package de.britero.easyclaim.validation;

public class VinValidator {

    public static boolean validateVin(String vin) {
        return vin.length() == 17;
    }

    public static String replaceInvalidCharacters(String vin) {
        vin = vin.replace("I", "1");
        vin = vin.replace("O", "0");
        vin = vin.replace("Q", "0");
        return vin;
    }
}
