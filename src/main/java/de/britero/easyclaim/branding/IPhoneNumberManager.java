/*
 * Contract for looking up a phone number from a claim number.
 */
package de.britero.easyclaim.branding;

public interface IPhoneNumberManager {
  public String getPhoneNumber(String claimNumber);
}
