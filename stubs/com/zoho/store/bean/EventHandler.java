package com.zoho.store.bean;

import org.json.JSONObject;

/**
 * Stand-in for the billing store's EventHandler interface: the scheduled-cancel events that
 * StoreOperation calls and StoreSubscriptionImpl implements. The billing store itself is not
 * rebuilt.
 */
public interface EventHandler {

    public JSONObject scheduledCancel(String zid, JSONObject planDetails) throws Exception;

    public JSONObject revokeScheduledCancel(String zid) throws Exception;
}
