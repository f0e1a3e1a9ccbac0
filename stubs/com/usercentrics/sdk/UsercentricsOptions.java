package com.usercentrics.sdk;

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;

/**
 * Stand-in for the SDK's options: the ruleset id is what the stand-in uses; the logger level and
 * consent mediation are kept as given.
 */
public class UsercentricsOptions {
    String ruleSetId;
    UsercentricsLoggerLevel loggerLevel;
    boolean consentMediation;

    public void setRuleSetId(String ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    public void setLoggerLevel(UsercentricsLoggerLevel loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public void setConsentMediation(boolean consentMediation) {
        this.consentMediation = consentMediation;
    }
}
