/*
 * Carries a user's medical record as returned by the server, with Gson filling each field from the
 * JSON key named in its SerializedName. Every getter returns its field through nonNull, while
 * setters store what they receive, so a value read back may differ from the one set.
 */
package com.it.securesystem.data.rest.accounts.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import static com.it.securesystem.utils.StringUtils.nonNull;

public class MedicalHistoryResponse implements Serializable {

    /**
     * Unlike LogoutResponse and OTPResponse, the success flag here is read from the JSON key
     * "status", so a body that carries "success" leaves it unset.
     */
    @Expose
    @SerializedName("status")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

    /**
     * The field bloodGroup maps to JSON "blood_type". The accessor names follow the field, not
     * the key.
     */
    @Expose
    @SerializedName("blood_type")
    private String bloodGroup;

    @Expose
    @SerializedName("allergens")
    private String allergens;

    @Expose
    @SerializedName("doctor_name")
    private String doctorName;

    /**
     * The number arrives under "doctor_number"; the Mobile in the field name is not part of the
     * key.
     */
    @Expose
    @SerializedName("doctor_number")
    private String doctorMobileNumber;

    @Expose
    @SerializedName("medical_aid")
    private String medicalAid;

    /**
     * Filled from "medical_plan_name", not "medical_plan".
     */
    @Expose
    @SerializedName("medical_plan_name")
    private String medicalPlan;

    @Expose
    @SerializedName("medical_aid_number")
    private String medicalAidNumber;

    /**
     * Only the front of the card is mapped, from "medical_aid_card_front"; no field reads any
     * other side.
     */
    @Expose
    @SerializedName("medical_aid_card_front")
    private String medicalAidCard;

    /**
     * Returns the value parsed from "status", routed through nonNull like every other getter here.
     */
    public String getSuccess() {
        return nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getBloodGroup() {
        return nonNull(bloodGroup);
    }

    /**
     * Setters keep their argument as given, null included; only the getters apply nonNull.
     */
    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getAllergens() {
        return nonNull(allergens);
    }

    public void setAllergens(String allergens) {
        this.allergens = allergens;
    }

    public String getDoctorName() {
        return nonNull(doctorName);
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorMobileNumber() {
        return nonNull(doctorMobileNumber);
    }

    public void setDoctorMobileNumber(String doctorMobileNumber) {
        this.doctorMobileNumber = doctorMobileNumber;
    }

    public String getMedicalAid() {
        return nonNull(medicalAid);
    }

    public void setMedicalAid(String medicalAid) {
        this.medicalAid = medicalAid;
    }

    public String getMedicalPlan() {
        return nonNull(medicalPlan);
    }

    public void setMedicalPlan(String medicalPlan) {
        this.medicalPlan = medicalPlan;
    }

    public String getMedicalAidNumber() {
        return nonNull(medicalAidNumber);
    }

    public void setMedicalAidNumber(String medicalAidNumber) {
        this.medicalAidNumber = medicalAidNumber;
    }

    public String getMedicalAidCard() {
        return nonNull(medicalAidCard);
    }

    public void setMedicalAidCard(String medicalAidCard) {
        this.medicalAidCard = medicalAidCard;
    }
}
