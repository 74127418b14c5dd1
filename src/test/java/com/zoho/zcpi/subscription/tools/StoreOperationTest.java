/*
 * Tests the tool that plays the store's side: StoreOperation.doAction performs the store call
 * matching a transaction's mode, and StoreTestingTool builds the JSON the store would send. The
 * transaction helper builds a ZCTransObject with a fixed profile and an EXTRA_USERS store add-on
 * count. planAfter runs doAction and reads back the plan the account ends up on. Account 201 goes
 * through trial, upgrade, renewal and cancel in one test, so each step depends on the one before
 * it.
 */
package com.zoho.zcpi.subscription.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ZCTransObject;

import example.ExampleServiceHandler.ExampleAddOn;
import example.ExampleSubscriptionHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The tool that plays the store's side.
 */
public class StoreOperationTest {

    /**
     * The users count becomes a STORE add-on entry for EXTRA_USERS, which the bundle request below
     * sends as add-on id "5001".
     */
    private static ZCTransObject transaction(long zid, int planNo, SubscriptionMode mode, long users) throws Exception {
        AddOnObject addOns = new AddOnObject();
        addOns.addAddonEntity(AddOnType.STORE, ExampleAddOn.EXTRA_USERS, users);
        ZCTransObject transObj = new ZCTransObject(zid, planNo);
        transObj.setProfileId("profile");
        transObj.setMode(mode);
        transObj.setAddonObject(addOns);
        return transObj;
    }

    /**
     * doAction must report true before the stored plan is read.
     */
    private static int planAfter(ZCTransObject transObj) throws Exception {
        assertTrue(StoreOperation.getInstance().doAction(transObj));
        return ExampleSubscriptionHandler.getAccount(transObj.getZid()).getTransaction().getPlanNo();
    }

    @Test
    public void doActionPlaysTheStoresCallForTheMode() throws Exception {
        assertEquals(2, planAfter(transaction(201, 2, SubscriptionMode.TRIAL_ENABLE, 0)));
        assertEquals(3, planAfter(transaction(201, 3, SubscriptionMode.FIRST_TIME_UPGRADE, 3)));
        // Three extra users give 8 under key 11, the same value the store callback test expects
        // for 3 units of add-on 5001.
        assertEquals(Long.valueOf(8), ExampleSubscriptionHandler.getAccount(201).getLimits().get(0).get(11));
        assertEquals(3, planAfter(transaction(201, 3, SubscriptionMode.RECURRING, 0)));
        assertEquals(3, planAfter(transaction(201, 3, SubscriptionMode.CANCELLED, 0)));
        assertEquals(SubscriptionMode.CANCELLED, ExampleSubscriptionHandler.getAccount(201).getTransaction().getMode());
        // ADMIN_TOOL has no store call, so doAction throws a message that starts with the mode
        // name.
        Exception e = assertThrows(Exception.class,
            () -> StoreOperation.getInstance().doAction(transaction(202, 3, SubscriptionMode.ADMIN_TOOL, 0)));
        assertTrue(e.getMessage().startsWith("Store Execution Error : ADMIN_TOOL"));
    }

    @Test
    public void buildsTheStoresRequestForTheMode() throws Exception {
        StoreTestingTool tool = StoreTestingTool.getInstance();
        ZCTransObject renewal = transaction(203, 3, SubscriptionMode.RECURRING, 3);
        // The store request is JSON array text; its first object names service 901 and lists zid
        // "203" as a string in RecurringSuccess.
        JSONObject renew = new JSONArray(tool.getStoreRequest(renewal)).getJSONObject(0);
        assertEquals(901, renew.getInt("serviceId"));
        assertEquals("203", renew.getJSONArray("RecurringSuccess").getJSONObject(0).getString("zId"));
        // The bundle request is a single object: plan 3 becomes store plan id "103" as a string,
        // and the add-on id and total are strings too.
        JSONObject bundle = new JSONObject(tool.getBundleStoreRequest(renewal));
        assertEquals("103", bundle.getString("planid"));
        assertEquals(1, bundle.getInt("frequency"));
        assertEquals(Map.of("id", "5001", "total", "3"), bundle.getJSONArray("addons").getJSONObject(0).toMap());
        ZCTransObject trialExpired = transaction(203, 3, SubscriptionMode.TRIAL_EXPIRED, 0);
        // For an expired trial the request names plan 3 as the numeric target store plan id 103.
        assertEquals(103, new JSONArray(tool.getStoreRequest(trialExpired)).getJSONObject(0).getInt("targetplanid"));
        assertEquals(901, new JSONObject(tool.getBundleStoreRequest(trialExpired)).getInt("serviceId"));
        // OTHER_USERS builds no store request, so the answer is null.
        assertNull(tool.getStoreRequest(transaction(203, 3, SubscriptionMode.OTHER_USERS, 0)));
    }
}
