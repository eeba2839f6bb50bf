// Stand-in for the legacy AdMob SDK's AdRequest: holds the targeting the app sets (test devices,
// gender, birthday, location, keywords). Null values are kept as given. AdView only logs it.
package com.google.ads;

import android.location.Location;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    public enum Gender {
        MALE,
        FEMALE
    }

    /** Why AdView could not load an ad. */
    public enum ErrorCode {
        /** The request cannot be served, e.g. the AdView has no ad unit id. */
        INVALID_REQUEST
    }

    private final Set<String> testDevices = new LinkedHashSet<String>();
    private Gender gender;
    private String birthday;
    private Location location;
    private Set<String> keywords;

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /** The birthday as yyyyMMdd text, or null. */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return "AdRequest{testDevices=" + testDevices + ", gender=" + gender + ", birthday="
                + birthday + ", location=" + location + ", keywords=" + keywords + "}";
    }
}
