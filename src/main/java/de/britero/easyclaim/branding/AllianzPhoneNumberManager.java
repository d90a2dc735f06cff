/*
 * Supplies one fixed phone number, whatever claim number is passed in.
 */
package de.britero.easyclaim.branding;

public class AllianzPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "01000000001";
  }
}
