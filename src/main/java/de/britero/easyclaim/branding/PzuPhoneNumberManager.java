/*
 * Returns one fixed phone number and ignores the claim number given.
 */
package de.britero.easyclaim.branding;

public class PzuPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "800 000 001";
  }
}
