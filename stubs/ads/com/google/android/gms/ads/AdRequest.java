/*
 * Stand-in for the ad service's request (no ad SDK is served here): it holds the targeting that
 * AdFrame sets.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final List<String> keywords;
    private final Date birthday;
    private final int gender;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
        birthday = builder.birthday;
        gender = builder.gender;
    }

    public static final class Builder {
        private final List<String> keywords = new ArrayList<>();
        private Date birthday;
        private int gender = GENDER_UNKNOWN;

        public Builder addKeyword(String keyword) {
            if (keyword != null)
                keywords.add(keyword);
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
