/*
 * Gives a constant phone number; the claim number argument is never read.
 */
package de.britero.easyclaim.branding;

public class VigPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "012345";
  }
}
