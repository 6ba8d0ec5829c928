/*
 * Maps gender display labels to enum constants and to their index numbers. Both static lookups
 * compare the input case-insensitively against the MALE and FEMALE labels and fall back to
 * NOT_DEFINED.
 */
package com.it.securesystem.data.common;

public enum Gender {
    NOT_DEFINED("Select Gender", 0),
    MALE("Male", 1),
    FEMALE("Female", 2);

    private final String mValue;
    private final int mIndex;

    Gender(String value, int index) {
        this.mValue = value;
        this.mIndex = index;
    }

    public static Gender get(String value) {
        if (MALE.mValue.equalsIgnoreCase(value)) {
            return MALE;
        } else if (FEMALE.mValue.equalsIgnoreCase(value)) {
            return FEMALE;
        } else {
            return NOT_DEFINED;
        }
    }

    /**
     * Example: "male" matches MALE and returns 1, while null or "Other" returns 0.
     */
    public static int getIndex(String value) {
        if (MALE.mValue.equalsIgnoreCase(value)) {
            return MALE.mIndex;
        } else if (FEMALE.mValue.equalsIgnoreCase(value)) {
            return FEMALE.mIndex;
        } else {
            return NOT_DEFINED.mIndex;
        }
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
