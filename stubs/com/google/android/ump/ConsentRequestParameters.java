package com.google.android.ump;

/**
 * Stand-in for UMP's request parameters: the stand-in shows the same form at every age, so the
 * under-age tag changes nothing here.
 */
public class ConsentRequestParameters {

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
