package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the billing store's SubscriptionBean interface: the store's subscription callbacks
 * that StoreOperation calls and StoreSubscriptionImpl implements. The billing store itself is not
 * rebuilt.
 */
public interface SubscriptionBean {

    public JSONObject addSubscription(String zid, JSONObject planDetails) throws Exception;

    public JSONObject modifySubscription(String zid, JSONObject planDetails) throws Exception;

    public JSONObject cancelSubscription(String zid, JSONObject planDetails) throws Exception;

    public JSONObject changeProfileId(JSONArray profileDetails);

    public JSONObject renewSubscription(JSONArray planDetails) throws Exception;

    public JSONObject setTrial(String zid, JSONObject planDetails) throws Exception;

    public JSONObject extendTrialDuration(String zid, JSONObject planObject) throws Exception;

    public JSONObject cancelTrial(String zid, JSONObject planDetails) throws Exception;

    public JSONObject cancelTrialInquiry(JSONArray trialDetails) throws Exception;
}
