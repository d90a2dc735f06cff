/*
 * Always answers with the same phone number and ignores the claim number.
 */
package de.britero.easyclaim.branding;

public class WwPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "00800 00 00 0003";
  }
}
