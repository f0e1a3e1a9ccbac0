/*
 * Drives a Usercentrics consent banner with an A/B test over rulesets. The one-argument init picks
 * a config index at random on first run and persists it in SharedPreferences, so a user keeps the
 * same ruleset and minimum banner level across launches; it then initializes the SDK and builds
 * the banner. The three-argument init takes ruleset and level from the caller instead and turns
 * off the user-response event. Both show methods wait for SDK readiness, report through
 * AdJniHelper.nativeSendEvent with a JSON snapshot of commonEvent, and go through _showBanner,
 * which counts pop-ups and records any interaction. An init must run first, since the show methods
 * use sharedPreferences and banner.
 */
package com.cyvebex.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.appevents.a.AdJniHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.usercentrics.sdk.BannerSettings;
import com.usercentrics.sdk.GeneralStyleSettings;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsConsentUserResponse;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.UsercentricsUserInteraction;
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsercentricsAdapter {

    /**
     * One preferences file holds the stored config index, the pop-up count and the interaction
     * flag.
     */
    private static final String SPFieldName = "UserCentricsSP";
    /**
     * The stored key is used exactly as spelled; changing it would lose the flag already saved
     * under this key.
     */
    private static final String USER_CENTRICS_HAS_SHOWN = "UserCentricsHasShowen";

    private static final String SPConfigIndexKey = "UserCentricsConfigIndex";
    public static final String USER_CENTRICS_POP_UP_COUNT = "UserCentricsPopUpCount";

    /**
     * Entries are matched by position with ABTestConfigsArray below.
     */
    private static final String[] ABTestRulesetIDsArray = {"YOUR_RULESET_ID_0","YOUR_RULESET_ID_1","YOUR_RULESET_ID_2","YOUR_RULESET_ID_3","YOUR_RULESET_ID_4","YOUR_RULESET_ID_5","YOUR_RULESET_ID_6","YOUR_RULESET_ID_7","YOUR_RULESET_ID_8","YOUR_RULESET_ID_9","YOUR_RULESET_ID_10"};

    /**
     * Pairs a ruleset ID with the minimum level a call to autoShowBanner must reach before the
     * banner is shown.
     */
    static class UserCentricsABTestConfig{
        private final int minBannerLevel;
        private final String rulesetID;
        private int configIdx;

        public UserCentricsABTestConfig(int _configIdx, int _minBannerLevel, String _rulesetID) {
            this.minBannerLevel = _minBannerLevel;
            this.rulesetID = _rulesetID;
        }

        public int getMinBannerLevel() {
            return minBannerLevel;
        }

        public String getRulesetID() {
            return rulesetID;
        }
    }

    /**
     * Eleven configs: indices 0 to 9 use level 0 and index 10 uses level 1. The stored index is
     * looked up here, so reordering entries would move users who are already assigned to a
     * different ruleset.
     */
    private static final UserCentricsABTestConfig[] ABTestConfigsArray = {
            new UserCentricsABTestConfig(0, 0, ABTestRulesetIDsArray[0]),
            new UserCentricsABTestConfig(1, 0, ABTestRulesetIDsArray[1]),
            new UserCentricsABTestConfig(2, 0, ABTestRulesetIDsArray[2]),
            new UserCentricsABTestConfig(3, 0, ABTestRulesetIDsArray[3]),
            new UserCentricsABTestConfig(4, 0, ABTestRulesetIDsArray[4]),
            new UserCentricsABTestConfig(5, 0, ABTestRulesetIDsArray[5]),
            new UserCentricsABTestConfig(6, 0, ABTestRulesetIDsArray[6]),
            new UserCentricsABTestConfig(7, 0, ABTestRulesetIDsArray[7]),
            new UserCentricsABTestConfig(8, 0, ABTestRulesetIDsArray[8]),
            new UserCentricsABTestConfig(9, 0, ABTestRulesetIDsArray[9]),
            new UserCentricsABTestConfig(10, 1, ABTestRulesetIDsArray[10]),
    };

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile UsercentricsAdapter instance = null;

    private String rulesetID = "";
    private boolean isDebug = false;
    /**
     * True only after the one-argument init; gates the USERCENTRICS_USER_RESPONSE event.
     */
    private boolean sendEvent = false;

    private SharedPreferences sharedPreferences = null;
    /**
     * In-memory only: true while a banner opened by _showBanner is waiting for a response, so
     * autoShowBanner does not open a second one.
     */
    private boolean isShown = false;

    /**
     * Name of the show method used most recently; copied into the user-response event.
     */
    private String lastPopupReason = "";
    private int minBannerLevel = 0;

    UsercentricsBanner banner;
    /**
     * Its fields are serialized into every show and error event.
     */
    private UsercentricsCommonEvent commonEvent = new UsercentricsCommonEvent();

    private UsercentricsAdapter() {
    }

    private void initWithConfig(){
        int configIdx = sharedPreferences.getInt(SPConfigIndexKey,-1);
        UserCentricsABTestConfig tmpConfig = null;
        // -1 marks that no config has been chosen yet. Math.random() is in [0,1), so the index is
        // in 0..10; for example 0.95 * 11 = 10.45 gives index 10 and level 1.
        if(configIdx == -1){
            double randomNum = Math.random();
            int randomIndex = (int)(randomNum * ABTestConfigsArray.length);
            tmpConfig = ABTestConfigsArray[randomIndex];
            // Saving the index keeps the choice stable on later launches.
            sharedPreferences.edit().putInt(SPConfigIndexKey, randomIndex).apply();
            minBannerLevel = tmpConfig.getMinBannerLevel();
            rulesetID = tmpConfig.getRulesetID();
            Log.d("GDPR", "Usercentrics ABTest rulesetID: " + rulesetID);
        } else {
            tmpConfig = ABTestConfigsArray[configIdx];
            minBannerLevel = tmpConfig.getMinBannerLevel();
            rulesetID = tmpConfig.getRulesetID();
            Log.d("GDPR", "Usercentrics ABTest rulesetID: " + rulesetID);
        }
        // Restoring the stored count lets retryCount continue from earlier sessions.
        int popUpCount = sharedPreferences.getInt(UsercentricsAdapter.USER_CENTRICS_POP_UP_COUNT,0);
        commonEvent.rulesetID = rulesetID;
        commonEvent.minBannerLevel = minBannerLevel;
        commonEvent.retryCount = popUpCount;
    }

    public static UsercentricsAdapter getInstance() {
        if (instance == null) {
            synchronized (UsercentricsAdapter.class) {
                if (instance == null) {
                    instance = new UsercentricsAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * sharedPreferences must be set before initWithConfig reads it, and initWithConfig must run
     * before initAdapter so the SDK gets the chosen rulesetID.
     */
    public boolean init(Context _context){
        sharedPreferences = _context.getSharedPreferences(SPFieldName,Context.MODE_PRIVATE);
        this.initWithConfig();
        this.initAdapter(_context);
        this.initBanner(_context);
        isDebug = false;
        sendEvent = true;
        return true;
    }

    /**
     * retryCount in commonEvent is not read from storage here; it only changes when addPopUpCount
     * runs.
     */
    public boolean init(Context _context,String _rulesetID,int _minBannerLevel){

        sharedPreferences = _context.getSharedPreferences(SPFieldName,Context.MODE_PRIVATE);
        rulesetID = _rulesetID;
        minBannerLevel = _minBannerLevel;
        commonEvent.minBannerLevel = minBannerLevel;
        commonEvent.rulesetID = _rulesetID;
        initAdapter(_context);
        initBanner(_context);
        isDebug = false;
        sendEvent = false;
        return true;
    }

    public void initBanner(Context _context){
        // Every argument but one is null; the single true value is positional, so its meaning
        // follows the GeneralStyleSettings parameter order.
        GeneralStyleSettings generalSettings = new GeneralStyleSettings(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                true,
                null
        );

        BannerSettings bannerSettings = new BannerSettings(generalSettings,
                null, null, null);

        banner = new UsercentricsBanner(_context, bannerSettings);

    }

    /**
     * isDebug is read here; in both init methods it is still false at this point, so debug logging
     * stays off.
     */
    public void initAdapter(Context _context){
        Log.d("GDPR","Usercentrics UMP init");
        UsercentricsOptions options = new UsercentricsOptions();
        options.setRuleSetId(rulesetID);
        if (isDebug)
            options.setLoggerLevel(UsercentricsLoggerLevel.DEBUG);
        options.setConsentMediation(true);
        Usercentrics.initialize(_context, options);
    }

    /**
     * Shows the banner only when all of these hold: no earlier interaction is recorded, the SDK
     * says consent is needed, _level >= minBannerLevel, and no banner is open. The runnable runs
     * after the user responds, or at once when no banner is shown, and also when the SDK is not ready.
     */
    public void autoShowBanner(Runnable _runnable,int _level) {
        lastPopupReason = "autoShowBanner";
        // Read before the asynchronous readiness check and captured by the callback below.
        boolean hasShown = sharedPreferences.getBoolean(USER_CENTRICS_HAS_SHOWN,false);
        Usercentrics.isReady(status -> {
            // The banner is considered only when no interaction was recorded earlier and the SDK
            // reports that consent should be collected.
            if(!hasShown && status.getShouldCollectConsent()){
                Log.d("GDPR", "Auto show banner");
                Log.d("GDPR", "Level: " + _level + " minBannerLevel: " + minBannerLevel);

                // With minBannerLevel 1, a call at level 0 shows nothing and the caller continues.
                if(_level >= minBannerLevel && !isShown) {
                    // The event is sent before _showBanner increments the count, so it carries the
                    // previous retryCount; with a stored count of 2 it reports 2, then 3 is
                    // stored.
                    AdJniHelper.nativeSendEvent("USERCENTRICS_AUTO_SHOW_BANNER", this.commonEventToJsonString());
                    this._showBanner(_runnable);
                } else if (_runnable != null) {
                    _runnable.run();
                }
            }else{
                Log.d("GDPR", "No need Auto show banner");
                if (_runnable != null) {
                    _runnable.run();
                }
            }
            // The SDK callbacks must return a value; null satisfies that.
            return null;
        }, e -> {
            Log.d("GDPR", "Usercentrics is not ready" + e.getMessage());
            AdJniHelper.nativeSendEvent("USERCENTRICS_AUTO_SHOW_BANNER_ERROR", this.commonEventToJsonString());
            if (_runnable != null) {
                _runnable.run();
            }
            return null;
        });
    }

    /**
     * Ignores the stored interaction flag, consent status, level and isShown; shows whenever the
     * SDK is ready. When it is not, the runnable runs at once.
     */
    public void manualShowBanner(Runnable _runnable) {
        lastPopupReason = "manualShowBanner";
        Usercentrics.isReady(status -> {
            // No stored flag, consent status, level or isShown check happens here, so this can
            // open a banner while another is showing.
            AdJniHelper.nativeSendEvent("USERCENTRICS_MANUAL_SHOW_BANNER", this.commonEventToJsonString());
            this._showBanner(_runnable);
            return null;
        }, error -> {
            Log.d("GDPR", "Usercentrics is not ready");
            AdJniHelper.nativeSendEvent("USERCENTRICS_MANUAL_SHOW_BANNER_ERROR", this.commonEventToJsonString());
            if (_runnable != null) {
                _runnable.run();
            }
            return null;
        });
    }

    /**
     * Read, increment and write back, so a count of 2 becomes 3; commonEvent is updated too, so
     * later events carry the new count.
     */
    private void addPopUpCount(){
        int currentCount = sharedPreferences.getInt(USER_CENTRICS_POP_UP_COUNT,0);
        currentCount = currentCount + 1;
        sharedPreferences.edit().putInt(USER_CENTRICS_POP_UP_COUNT, currentCount).apply();
        commonEvent.retryCount = currentCount;
    }

    private void _showBanner(Runnable _runnable) {
        // Set before showing so that an autoShowBanner call arriving while the banner is open
        // takes its else branch.
        isShown = true;
        addPopUpCount();
        banner.showFirstLayer(response -> {
            Log.i("GDPR", "UsercentricsConsentUserResponse: Component1: " + response.component1());
            Log.i("GDPR", "UsercentricsConsentUserResponse: Component2: " + response.component2());
            Log.i("GDPR", "UsercentricsConsentUserResponse: Component3: " + response.component3());
            // The caller continues before the response event is sent and before the interaction
            // flag is written.
            if (_runnable != null) {
                _runnable.run();
            }

            if (sendEvent) {
                sendUsercentricsABTestEvent(response);
            }


            // NO_INTERACTION leaves the flag unset, so autoShowBanner may show the banner again on
            // a later call.
            if(response.getUserInteraction() != UsercentricsUserInteraction.NO_INTERACTION){
                sharedPreferences.edit().putBoolean(USER_CENTRICS_HAS_SHOWN,true).apply();
            }
            isShown = false;

            return null;
        });
    }

    private void sendUsercentricsABTestEvent(UsercentricsConsentUserResponse response) {
        // TCF data arrives asynchronously; the event is built and sent only inside this callback.
        Usercentrics.getInstance().getTCFData(usercentricsTCFData -> {
            String eventJson = generateUsercentricsUserResponseEvent(response, usercentricsTCFData);
            Log.d("GDPR", "Usercentrics ABTest eventJson: " + eventJson);
            AdJniHelper.nativeSendEvent("USERCENTRICS_USER_RESPONSE", eventJson);
            return null;
        });
    }

    /**
     * Serializes the public fields of commonEvent; on a serialization failure it returns an empty
     * string and the event is still sent.
     */
    private String commonEventToJsonString(){
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String jsonString = objectMapper.writeValueAsString(commonEvent);
            Log.d("GDPR","CommonEventString: "+jsonString);
            return jsonString;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String generateUsercentricsUserResponseEvent(UsercentricsConsentUserResponse response, TCFData tcfData){
        // Get the default locale
        Locale defaultLocale = Locale.getDefault();

        // Get the country code
        String countryCode = defaultLocale.getCountry();
        // Read after addPopUpCount has run, so it is the already incremented count.
        int count = sharedPreferences.getInt(UsercentricsAdapter.USER_CENTRICS_POP_UP_COUNT,0);

        ObjectMapper objectMapper = new ObjectMapper();
        UsercentricsUserResponseEventObject eventObject = new UsercentricsUserResponseEventObject();
        eventObject.rulesetID = rulesetID;
        eventObject.retryCount = count;
        eventObject.countryCode = countryCode;
        eventObject.tcString = tcfData.getTcString();
        // component1 of the response is stored in text form as the interaction type.
        eventObject.BannerInteractionType = response.component1().toString();

        List<TCFPurpose> purposes = tcfData.getPurposes();
        List<Map<String, String>> purposesMapList = new ArrayList<>();
        for (TCFPurpose purpose : purposes) {
            Log.d("GDPR", "Purpose: " + purpose.getId() + " " + purpose.getName() + " " + purpose.getConsent());
            Map<String, String> purposeMap = new HashMap<>();
            purposeMap.put("id", Integer.toString(purpose.getId()));
            // A null value becomes the text "null", so every purpose map always has the same three
            // keys.
            if (purpose.getConsent() != null) {
                purposeMap.put("consent", purpose.getConsent().toString());
            } else {
                purposeMap.put("consent", "null");
            }
            if (purpose.getLegitimateInterestConsent() != null) {
                purposeMap.put("legitimateInterestConsent", purpose.getLegitimateInterestConsent().toString());
            } else {
                purposeMap.put("legitimateInterestConsent", "null");
            }
            purposesMapList.add(purposeMap);
        }
        eventObject.purposesInfo = purposesMapList;

        // Vendors are flattened the same way as purposes, with "null" in place of missing values.
        List<TCFVendor> vendors = tcfData.getVendors();
        List<Map<String, String>> vendorsMapList = new ArrayList<>();
        for (TCFVendor vendor : vendors) {
            Log.d("GDPR", "Vendor: " + vendor.getId() + " " + vendor.getName() + " " + vendor.getConsent() + " " + vendor.getLegitimateInterestConsent());
            Map<String, String> vendorMap = new HashMap<>();
            vendorMap.put("id", Integer.toString(vendor.getId()));
            if (vendor.getConsent() != null) {
                vendorMap.put("consent", vendor.getConsent().toString());
            } else {
                vendorMap.put("consent", "null");
            }
            if (vendor.getLegitimateInterestConsent() != null) {
                vendorMap.put("legitimateInterestConsent", vendor.getLegitimateInterestConsent().toString());
            } else {
                vendorMap.put("legitimateInterestConsent", "null");
            }
            vendorsMapList.add(vendorMap);
        }
        eventObject.vendorsInfo = vendorsMapList;
        eventObject.minBannerLevel = minBannerLevel;
        // Records which show method opened the banner that produced this response.
        eventObject.uc_lastPopupReason = lastPopupReason;
        try {
            String jsonString = objectMapper.writeValueAsString(eventObject);
            Log.d("GDPR","UsercentricsConsentUserResponse: "+jsonString);

            return jsonString;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // An empty string is returned when serialization fails, and that empty string is still
        // sent as the event.
        return "";
    }

    /**
     * Public field names become JSON keys as written, so renaming a field changes the event
     * payload.
     */
    static class UsercentricsCommonEvent {
        public int retryCount;
        public int minBannerLevel;
        public String rulesetID;
    }

    /**
     * Field names, including the capital B in BannerInteractionType, become JSON keys exactly as
     * written.
     */
    static class UsercentricsUserResponseEventObject {
        public int retryCount;
        public String countryCode;
        public String tcString;
        public String BannerInteractionType;
        public List<Map<String, String>> purposesInfo; // one map of info per purpose
        public List<Map<String, String>> vendorsInfo; // one map of info per vendor
        public int minBannerLevel;
        public String rulesetID;
        public String uc_lastPopupReason;
    }
}
