/*
 * Looks up a phone number from the third dot-separated segment of a claim number, and falls back
 * to a default when parsing fails or the value is not listed.
 */
package de.britero.easyclaim.branding;

import de.greenrobot.MyLog;

public class DevkPhoneNumberManager implements IPhoneNumberManager {
  @Override
  public String getPhoneNumber(String claimNumber) {
    // Default that is returned when parsing fails or when the segment matches no case below.
    String phoneNumber = "0800\u20130000000";
    try {
      String[] claimNumberParts = claimNumber.split("\\.");
      String officeNumber = claimNumberParts[2];

      int officeNumberInt = Integer.parseInt(officeNumber);

      // Only the listed values change the result; others such as 1, 7, 13 or negative numbers keep
      // the default.
      switch (officeNumberInt) {
        case 2:
          phoneNumber = "01000002-200";
          break;
        case 3:
          phoneNumber = "01000003-200";
          break;
        case 4:
          phoneNumber = "01000004-200";
          break;
        case 5:
          phoneNumber = "01000005-200";
          break;
        case 6:
          phoneNumber = "01000006-200";
          break;
        case 8:
          phoneNumber = "01000008-200";
          break;
        case 9:
          phoneNumber = "01000009-200";
          break;
        case 10:
          phoneNumber = "01000010-200";
          break;
        case 11:
          phoneNumber = "01000011-200";
          break;
        case 12:
          phoneNumber = "01000012-200";
          break;
        case 14:
          phoneNumber = "01000014-200";
          break;
        case 15:
          phoneNumber = "01000015-200";
          break;
        case 16:
          phoneNumber = "01000016-200";
          break;
        case 18:
          phoneNumber = "01000018-200";
          break;
        case 19:
          phoneNumber = "01000019-200";
          break;
        case 20:
          phoneNumber = "01000020-200";
          break;
        case 21:
          phoneNumber = "01000021-200";
          break;
        case 22:
          phoneNumber = "01000022-200";
          break;
        case 24:
          phoneNumber = "01000024-200";
          break;
      }
    } catch (Exception e) {
      // A null claim number, fewer than three segments, or a non-numeric or overflowing segment
      // ends up here and leaves the default in place.
      MyLog.d(e.toString());
    }

    return phoneNumber;
  }
}
