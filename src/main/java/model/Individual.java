package model;

import java.io.Serializable;
import java.util.Date;

import app.util.DateUtils2;

/**
 * An individual as the search and dashboard lists show it. The CBAC score (health record 901, key
 * 911) is either set by the screen that built the row or, while it is missing, fetched once from
 * the database (fetchCbacScore sets it and clears loading).
 */
public class Individual implements Serializable {
    private String id;
    private String name;
    private Date dateOfBirth;
    private String genderId;
    private String mobileNumber;
    private byte[] photo;
    private Integer age;
    private String cbacScore;
    private boolean loading = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDob() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return genderId;
    }

    public void setGenderId(String genderId) {
        this.genderId = genderId;
    }

    public String getPhone() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getCbacScore() {
        return cbacScore;
    }

    public void setCbacScore(String cbacScore) {
        this.cbacScore = cbacScore;
    }

    public void setScore(String score) {
        this.cbacScore = score;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Age in whole years from the date of birth, else the age the query gave; 0 when neither is known. */
    public int getAge() {
        Integer years = dateOfBirth != null ? DateUtils2.calculateAge(dateOfBirth) : age;
        return years == null ? 0 : years;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /** True while no score was set and none has been fetched yet. */
    public boolean isCbacRefreshNeeded() {
        return loading && cbacScore == null;
    }
}
