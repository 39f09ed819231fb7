package com.privolio.sdk.WESBMSManager;

/**
 * This SBMSEndUser class has the EndUser information.
 */

public class SBMSEndUser implements Cloneable {

    private String honorific = "";
    private String title = "";
    private String firstName = "";
    private String lastName = "";
    private String eMail = "";
    private String gender = "";
    private String language = "";
    private String birthday = "";

    /**
     * SBMSEndUser - default constructor.
     *
     * @param honorific honorific
     * @param title title
     * @param firstName firstName
     * @param lastName lastName
     * @param eMail eMail
     * @param gender gender
     * @param language language
     * @param birthday birthday
     */
    public SBMSEndUser(String honorific, String title, String firstName, String lastName, String eMail, String gender, String language, String birthday) {
        this.honorific = honorific;
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.eMail = eMail;
        this.gender = gender;
        this.language = language;
        this.birthday = birthday;
    }

    /**
     * This clone method allows the object be cloned.
     * Nevertheless it doesn't auto-delete recursively if in future other objects are created inside this one.
     * @return this clone object
     * @throws CloneNotSupportedException if this clone object is not supported.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because every field is an immutable String.
        return super.clone();
    }

    public String getHonorific() {
        return honorific;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEMail() {
        return eMail;
    }

    public String getGender() {
        return gender;
    }

    public String getLanguage() {
        return language;
    }

    public String getBirthday() {
        return birthday;
    }
}
