/*
 * A plain holder for the values of a claim upload, set one by one before sending. Every field may
 * be null; mileage is an Integer so that a missing value can be told apart from a number.
 */
package de.britero.easyclaim.backend;

/**
 * The claim's fields as they are uploaded; null values are left out of the upload.
 */
public class UploadParams
{
    private String claimNumber;
    private String vinNumber;
    private String email;
    private Integer mileage;
    /**
     * Held alongside the claim fields, so the same upload that carries the claim also carries the
     * token.
     */
    private String notificationToken;

    public String getClaimNumber()
    {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber)
    {
        this.claimNumber = claimNumber;
    }

    public String getVinNumber()
    {
        return vinNumber;
    }

    public void setVinNumber(String vinNumber)
    {
        this.vinNumber = vinNumber;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public Integer getMileage()
    {
        return mileage;
    }

    public void setMileage(Integer mileage)
    {
        this.mileage = mileage;
    }

    public String getNotificationToken()
    {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken)
    {
        this.notificationToken = notificationToken;
    }
}
