/*
 * Returns a constant phone number regardless of the claim number passed in.
 */
package de.britero.easyclaim.branding;

public class VkbPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    return "010 0000 0002";
  }
}
