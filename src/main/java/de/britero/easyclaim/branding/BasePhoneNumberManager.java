/*
 * Returns the same fixed phone number for every claim number, including null.
 */
package de.britero.easyclaim.branding;

public class BasePhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "012345";
  }
}
