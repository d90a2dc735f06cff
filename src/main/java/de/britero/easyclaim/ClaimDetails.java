/*
 * Holds one claim's fields in a plain bean that can travel as a Serializable or as a JSONObject.
 * toJson and fromJson use the same keys and must change together. Nullable fields are left out of
 * the JSON when null. fromJson leaves such fields untouched when their key is missing, so reading
 * into a reused object can keep old values.
 */
package de.britero.easyclaim;

import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private String claimNumber;
    private String vin;
    private String email;
    private Date sendDate;
    private Integer mileage;
    private TransactionInfo transactionInfo;
    private String transactionId;
    private TransactionDecision userDecision;
    private boolean started;

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getMileage() {
        return mileage;
    }

    public void setMileage(Integer mileage) {
        this.mileage = mileage;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public TransactionDecision getUserDecision() {
        return userDecision;
    }

    public void setUserDecision(TransactionDecision userDecision) {
        this.userDecision = userDecision;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes the key for a null value, so a null claim number, email or
        // transaction id is simply absent from the result.
        json.put("claimNumber", claimNumber);
        if (vin != null) {
            json.put("vin", vin);
        }
        if (sendDate != null) {
            // Stored as epoch milliseconds; fromJson treats any negative value as absent.
            json.put("sendDate", sendDate.getTime());
        }
        json.put("email", email);
        if (mileage != null) {
            json.put("mileage", mileage.intValue());
        }
        if (transactionInfo != null) {
            json.put("transactionInfo", transactionInfo.toJson());
        }
        json.put("transactionId", transactionId);
        if (userDecision != null) {
            // Only the numeric code is written; fromJson maps it back through
            // TransactionDecision.fromCode.
            json.put("userDecision", userDecision.code);
        }
        json.put("started", started);
        return json;
    }

    public void fromJson(JSONObject json) {
        // optString yields an empty string for a missing key, so a claim number, email or
        // transaction id that was null comes back as empty rather than null.
        this.claimNumber = json.optString("claimNumber");
        String vin = json.optString("vin", null);
        if (vin != null) {
            this.vin = vin;
        }
        // -1 marks a missing key; as with mileage below, any negative value leaves the current
        // field as it was.
        long sendDate = json.optLong("sendDate", -1);
        if (sendDate >= 0) {
            this.sendDate = new Date(sendDate);
        }
        this.email = json.optString("email");
        int mileage = json.optInt("mileage", -1);
        if (mileage >= 0) {
            this.mileage = mileage;
        }
        // The nested object is rebuilt only when the key exists; otherwise any earlier
        // transactionInfo stays.
        if (json.has("transactionInfo")) {
            this.transactionInfo = new TransactionInfo();
            transactionInfo.fromJson(json.optJSONObject("transactionInfo"));
        }
        this.transactionId = json.optString("transactionId");
        // A missing decision reaches fromCode as -1, and whatever fromCode returns for it replaces
        // the field.
        this.userDecision = TransactionDecision.fromCode(json.optInt("userDecision", -1));
        this.started = json.optBoolean("started", false);
    }
}
