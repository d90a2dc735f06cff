/*
 * Holds a transaction's result (damage sum text, report bytes and state) and can round-trip itself
 * through JSON, storing the report as Base64 under lower-case keys that differ from the server's.
 * The class is also Serializable.
 */
package de.britero.easyclaim.backend;

import de.greenrobot.MyLog;
import de.greenrobot.utils.Base64;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInfo implements Serializable
{
    private String damageSum;
    private byte[] reportContent;
    private TransactionState state;

    public TransactionInfo(String damageSum, byte[] reportContent, TransactionState state)
    {
        this.damageSum = damageSum;
        this.reportContent = reportContent;
        this.state = state;
    }

    public TransactionInfo()
    {
    }

    public String getDamageSum()
    {
        return damageSum;
    }

    /**
     * Null or empty gives "-", otherwise the euro sign is appended without number formatting, so
     * "120" becomes "120 €".
     */
    public String getDamageSumEuro()
    {
        String damage;
        if (damageSum == null || damageSum.equals("")) {
            damage = "-";
        } else {
            damage = damageSum + " €";
        }
        return damage;
    }

    public void setDamageSum(String damageSum)
    {
        this.damageSum = damageSum;
    }

    /**
     * Returns the stored array itself, so changes made by the caller also change this object.
     */
    public byte[] getReportContent()
    {
        return reportContent;
    }

    public void setReportContent(byte[] reportContent)
    {
        this.reportContent = reportContent;
    }

    public TransactionState getState()
    {
        return state;
    }

    public void setState(TransactionState state)
    {
        this.state = state;
    }

    /**
     * A null damageSum leaves the key out, because org.json's put removes a key given null;
     * fromJson then reads it back as an empty string, which getDamageSumEuro shows as "-".
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("damageSum", damageSum);
        if (state != null)
        {
            json.put("state", state.code);
        }
        if (reportContent != null)
        {
            String report = Base64.encodeBytes(reportContent);
            json.put("reportContent", report);
        }
        return json;
    }

    /**
     * Overwrites fields in place. A missing state reads as -1 and becomes null. If the report
     * fails to decode, the error is logged and the previous report bytes are kept.
     */
    public void fromJson(JSONObject json)
    {
        damageSum = json.optString("damageSum");
        state = TransactionState.fromCode(json.optInt("state", -1));
        String reportBase64 = json.optString("reportContent");
        if (reportBase64 != null && reportBase64.length() > 0)
        {
            try
            {
                reportContent = Base64.decode(reportBase64);
            }
            catch (IOException e)
            {
                MyLog.e("Can't restore report content from json", e);
            }
        }
    }
}
