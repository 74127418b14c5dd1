/*
 * Tests each store callback of StoreSubscriptionImpl by sending it JSON shaped like the store's
 * payloads, then reading back the transaction that ExampleSubscriptionHandler recorded for that
 * zid. Accounts live in shared static state, so each test uses its own zids (101 to 122) to keep
 * tests independent of run order. A handler on the service identifier's logger gathers every
 * record, so tests can check that a reason or an error was logged. Callbacks answer "success" or
 * "failure" under "result", except scheduledCancel and revokeScheduledCancel, which answer a
 * boolean.
 */
package com.zoho.zcpi.subscription.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.zcpi.pricing.constants.PricingConstants.PlanPeriod;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.dto.ZCTransObject;

import example.ExampleServiceIdentifier;
import example.ExampleSubscriptionHandler;
import example.UpgradeLockServiceIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The store's callbacks, answered through the example's caller classes.
 */
public class StoreSubscriptionImplTest {

    /**
     * A fixed epoch-millisecond expiry, so next-transaction dates can be compared exactly with
     * getTime().
     */
    private static final long NEXT = 1900000000000L;
    /**
     * One instance serves every test, so it must not carry state between calls that the assertions
     * depend on.
     */
    private static final StoreSubscriptionImpl STORE = new StoreSubscriptionImpl();
    /**
     * The copy-on-write list lets the logging thread append while serviceLogged streams over it.
     */
    private static final Logger SERVICE_LOG = Logger.getLogger(ExampleServiceIdentifier.class.getName());
    private static final List<LogRecord> SERVICE_RECORDS = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void captureServiceLog() {
        // Added once per class, so records pile up across tests and serviceLogged also sees
        // records logged by earlier tests.
        SERVICE_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                SERVICE_RECORDS.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Builds the payload addSubscription and modifySubscription read: planid as a string store
     * plan id, frequency, add-ons parsed from JSON text, expiry NEXT and service 901.
     */
    private static JSONObject plan(long storePlanId, int frequency, String addons) {
        return new JSONObject().put("planid", String.valueOf(storePlanId)).put("profileid", "profile")
            .put("frequency", frequency).put("addons", new JSONArray(addons)).put("expirydate", NEXT).put("serviceId", 901);
    }

    /**
     * Unlike plan(), planid is a number here and there are no frequency or add-ons.
     */
    private static JSONObject account(long planId) {
        return new JSONObject().put("planid", planId).put("profileid", "profile").put("expirydate", NEXT).put("serviceId", 901);
    }

    /**
     * For a zid whose transaction was never stored, the tests expect null from here.
     */
    private static ZCTransObject transaction(long zid) {
        return ExampleSubscriptionHandler.getAccount(zid).getTransaction();
    }

    /**
     * Matches either the message text or a log parameter equal to the text, which covers
     * parameterized log calls where the text is passed as a parameter rather than formatted in.
     */
    private static boolean serviceLogged(String text) {
        return SERVICE_RECORDS.stream().anyMatch(r -> r.getMessage().contains(text)
            || (r.getParameters() != null && Arrays.asList(r.getParameters()).contains(text)));
    }

    @Test
    public void addSubscriptionUpgradesAndResumes() throws Exception {
        // Store plan 103 becomes plan 3; 3 units of add-on 5001 show up as 8 under key 11 in the
        // account's first limit map.
        JSONObject answer = STORE.addSubscription("101", plan(103, 1, "[{\"id\":5001,\"total\":\"3\"}]"));
        assertEquals("success", answer.getString("result"));
        assertEquals(3, transaction(101).getPlanNo());
        assertEquals(SubscriptionMode.FIRST_TIME_UPGRADE, transaction(101).getMode());
        assertEquals(NEXT, transaction(101).getNextTransactionDate().getTime());
        assertEquals(Long.valueOf(8), ExampleSubscriptionHandler.getAccount(101).getLimits().get(0).get(11));
        // The same callback with addtype ResumeSubscription records a resume instead of a
        // first-time upgrade.
        STORE.addSubscription("101", plan(103, 1, "[]").put("addtype", "ResumeSubscription"));
        assertEquals(SubscriptionMode.RESUME_SUBSCRIPTION, transaction(101).getMode());
    }

    @Test
    public void modifySubscriptionChangesPlanAndPeriod() throws Exception {
        // Frequency 4 is read as YEARLY_PAYMENT, and 60 units of add-on 5002 land as 60 under key
        // 13 in the second limit map.
        assertEquals("success", STORE.modifySubscription("102", plan(104, 4, "[{\"id\":5002,\"total\":\"60\"}]")).getString("result"));
        assertEquals(4, transaction(102).getPlanNo());
        assertEquals(SubscriptionMode.SUBSCRIPTION_MODIFIED, transaction(102).getMode());
        assertEquals(PlanPeriod.YEARLY_PAYMENT, transaction(102).getPlanPeriodEnum());
        assertEquals(Long.valueOf(60), ExampleSubscriptionHandler.getAccount(102).getLimits().get(1).get(13));
    }

    @Test
    public void cancelSubscriptionCancelsPausesAndTracksTheReason() throws Exception {
        // The downgrade reason must reach the service identifier's log, which serviceLogged checks
        // below.
        JSONObject cancel = account(103).put("downgradereason", "too costly");
        assertEquals("success", STORE.cancelSubscription("103", cancel).getString("result"));
        assertEquals(SubscriptionMode.CANCELLED, transaction(103).getMode());
        assertEquals(3, transaction(103).getPlanNo());
        assertTrue(serviceLogged("too costly"));
        // canceltype PauseSubscription turns the cancel into a pause on the same account.
        STORE.cancelSubscription("103", account(103).put("canceltype", "PauseSubscription"));
        assertEquals(SubscriptionMode.PAUSE_SUBSCRIPTION, transaction(103).getMode());
        // A zid that is not a number is answered with failure instead of throwing.
        assertEquals("failure", STORE.cancelSubscription("abc", account(103)).getString("result"));
    }

    @Test
    public void renewSubscriptionRunsEveryBatch() throws Exception {
        // A single renewal object holds one array per batch type, each item naming a zid; item 130
        // is marked as a plugin.
        JSONObject renewal = new JSONObject("{\"serviceId\":901,"
            + "\"CancelLicense\":[{\"zId\":\"104\",\"profileid\":\"p\"},{\"zId\":\"130\",\"profileid\":\"p\",\"plugin\":true}],"
            + "\"RecurringSuccess\":[{\"zId\":\"105\",\"profileid\":\"p\",\"amount\":\"290.0\",\"nextduedateInLong\":" + NEXT + "}],"
            + "\"RetrySuccess\":[{\"zId\":\"106\",\"profileid\":\"p\",\"amount\":\"50.0\",\"nextduedateInLong\":" + NEXT + "}],"
            + "\"RecurringFail\":[{\"zId\":\"107\",\"profileid\":\"p\"}],"
            + "\"RetryFail\":[{\"zId\":\"108\",\"profileid\":\"p\"}]}");
        // Account 104 is first put on plan 3, so that the license cancel visibly moves it to plan
        // 1.
        STORE.addSubscription("104", plan(103, 1, "[]"));
        JSONArray result = STORE.renewSubscription(new JSONArray().put(renewal)).getJSONArray("result");
        // The string comparison is order-sensitive: results follow the batch order CancelLicense,
        // RecurringSuccess, RetrySuccess, RecurringFail, RetryFail, and each item becomes an
        // object keyed by its zid.
        assertEquals("[{\"104\":\"success\"},{\"130\":\"success\"},{\"105\":\"success\"},{\"106\":\"success\"},{\"107\":\"success\"},{\"108\":\"success\"}]",
            result.toString());
        // CancelLicense drops the account to plan 1 and records it as a failed-recurring cancel.
        assertEquals(1, transaction(104).getPlanNo());
        assertEquals(SubscriptionMode.RECURRING_FAILED_CANCEL, transaction(104).getMode());
        assertEquals(SubscriptionMode.RECURRING, transaction(105).getMode());
        // The amount arrives as the string "290.0" and must come out as exactly 290.0.
        assertEquals(290.0, transaction(105).getAmount(), 0);
        assertEquals(NEXT, transaction(105).getNextTransactionDate().getTime());
        assertEquals(SubscriptionMode.RETRY_SUCCESS, transaction(106).getMode());
        assertEquals(SubscriptionMode.RECURRING_FAILED, transaction(107).getMode());
        assertEquals(SubscriptionMode.RETRY_FAILED, transaction(108).getMode());
    }

    @Test
    public void setTrialPutsTheAccountOnTrial() throws Exception {
        // Plan 2 is the trial plan; with no add-ons the trial gives 10 under key 11.
        assertEquals("success", STORE.setTrial("109", account(2)).getString("result"));
        assertEquals(2, transaction(109).getPlanNo());
        assertEquals(SubscriptionMode.TRIAL_ENABLE, transaction(109).getMode());
        assertEquals(NEXT, transaction(109).getNextTransactionDate().getTime());
        assertEquals(Long.valueOf(10), ExampleSubscriptionHandler.getAccount(109).getLimits().get(0).get(11));
    }

    @Test
    public void extendTrialDurationMovesTheNextDate() throws Exception {
        // put replaces the expiry from account(), so the next date moves by exactly 1000 ms.
        assertEquals("success", STORE.extendTrialDuration("110", account(2).put("expirydate", NEXT + 1000)).getString("result"));
        assertEquals(SubscriptionMode.TRIAL_EXTEND, transaction(110).getMode());
        assertEquals(NEXT + 1000, transaction(110).getNextTransactionDate().getTime());
    }

    @Test
    public void cancelTrialMovesATrialAccountToTheFreePlan() throws Exception {
        // The account must be on the trial first for cancelTrial to have something to cancel.
        STORE.setTrial("111", account(2));
        // With reason "subscription" the account stays on plan 2; only the call without that
        // reason moves it to free plan 1.
        assertEquals("success", STORE.cancelTrial("111", account(2).put("reason", "subscription")).getString("result"));
        assertEquals(2, transaction(111).getPlanNo());
        assertEquals("success", STORE.cancelTrial("111", account(2)).getString("result"));
        assertEquals(1, transaction(111).getPlanNo());
        assertEquals(SubscriptionMode.TRIAL_CANCEL, transaction(111).getMode());
        // A non-numeric zid is answered with failure.
        assertEquals("failure", STORE.cancelTrial("abc", account(2)).getString("result"));
    }

    @Test
    public void cancelTrialInquiryMovesAnExpiredTrialToTheTargetPlan() throws Exception {
        STORE.setTrial("112", account(2));
        // The target is given as store plan id 103, and the expired trial lands on plan 3.
        JSONArray inquiry = new JSONArray("[{\"zId\":\"112\",\"profileid\":\"p\",\"targetplanid\":103}]");
        assertEquals("[{\"112\":\"success\"}]", STORE.cancelTrialInquiry(inquiry).getJSONArray("result").toString());
        assertEquals(3, transaction(112).getPlanNo());
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, transaction(112).getMode());
    }

    @Test
    public void scheduledCancelAndItsRevoke() throws Exception {
        // The answer here is a boolean result, not the "success" string the other callbacks use.
        assertTrue(STORE.scheduledCancel("113", account(103)).getBoolean("result"));
        assertEquals(SubscriptionMode.SCHEDULED_CANCEL, transaction(113).getMode());
        assertTrue(STORE.revokeScheduledCancel("113").getBoolean("result"));
        assertEquals(SubscriptionMode.REVOKE_SCHEDULED_CANCEL, transaction(113).getMode());
    }

    @Test
    public void changeProfileIdKeepsThePlan() throws Exception {
        // The account is put on plan 3 first, so the plan check after the profile change shows the
        // plan was kept.
        STORE.addSubscription("114", plan(103, 1, "[]"));
        JSONObject answer = STORE.changeProfileId(new JSONArray("[{\"zId\":\"114\",\"profileid\":\"new\"}]"));
        assertEquals("success", answer.getString("result"));
        assertEquals("new", transaction(114).getProfileId());
        assertEquals(3, transaction(114).getPlanNo());
        assertEquals(SubscriptionMode.PROFILE_ID_CHANGED, transaction(114).getMode());
    }

    @Test
    public void serviceSubscriptionInfoDescribesTheAccount() throws Exception {
        // Frequency 4 and 3 units of add-on 5001 are what the info must echo back.
        STORE.addSubscription("115", plan(103, 4, "[{\"id\":5001,\"total\":\"3\"}]"));
        JSONObject info = STORE.getServiceSubscriptionInfo("115", 901);
        assertEquals("Standard", info.getString("planname"));
        assertEquals(103, info.getLong("planid"));
        assertEquals(4, info.getInt("frequency"));
        assertEquals(NEXT, info.getLong("expirydate"));
        // Each add-on comes back with total and alloted as strings and its id as a number.
        assertEquals("[{\"total\":\"3\",\"alloted\":\"3\",\"id\":5001}]", info.getJSONArray("addons").toString());
        // An unknown zid gives an empty object rather than a failure result.
        assertEquals(0, STORE.getServiceSubscriptionInfo("abc", 901).length());
    }

    @Test
    public void userPrivilegeListsTheAccountsOfAUser() throws Exception {
        // The answer's "zuid" field holds the new account's zid, not the user id 7116 that was
        // sent.
        String zid = STORE.addUserToService(new JSONObject().put("zuid", 7116)).getString("zuid");
        // After one add, the user administers exactly that one account.
        JSONArray privilege = STORE.userPrivilege(7116, 901).getJSONArray("admin_privilege");
        assertEquals(1, privilege.length());
        assertEquals(Long.parseLong(zid), privilege.getJSONObject(0).getLong("id"));
    }

    @Test
    public void addUserToServiceCreatesAnAccountOnTheFreePlan() throws Exception {
        // A new account starts on the Free plan with the calling user as its primary user.
        JSONObject answer = STORE.addUserToService(new JSONObject().put("zuid", 7117));
        assertEquals("success", answer.getString("result"));
        JSONObject info = STORE.getServiceSubscriptionInfo(answer.getString("zuid"), 901);
        assertEquals("Free", info.getString("planname"));
        assertEquals(7117, info.getLong("primary_zuid"));
    }

    @Test
    public void missingServiceIdFailsEachCallItsOwnWay() throws Exception {
        // Same payload as a normal add, but without serviceId.
        JSONObject noService = plan(103, 1, "[]");
        noService.remove("serviceId");
        // The missing service id fails differently per callback: add answers failure and stores
        // nothing, scheduledCancel answers false, and setTrial throws.
        assertEquals("failure", STORE.addSubscription("118", noService).getString("result"));
        assertNull(transaction(118));
        assertFalse(STORE.scheduledCancel("118", noService).getBoolean("result"));
        assertThrows(JSONException.class, () -> STORE.setTrial("118", noService));
    }

    @Test
    public void anUpgradeGoingOnIsAnsweredAsSuccess() throws Exception {
        // Marks zid 119 as being upgraded, so the configured identifier's handler refuses to store
        // its transaction.
        UpgradeLockServiceIdentifier.UPGRADING.add(119L);
        // The refusal is still answered as success for both add and cancel, even though nothing is
        // stored.
        assertEquals("success", STORE.addSubscription("119", plan(103, 1, "[]")).getString("result"));
        assertEquals("success", STORE.cancelSubscription("119", account(103)).getString("result"));
        assertNull(transaction(119));
    }

    @Test
    public void oneFailingItemDoesNotStopTheRest() throws Exception {
        // The bad zid is reported in failedProfiles and logged, while zid 120 is still changed.
        JSONObject profiles = STORE.changeProfileId(new JSONArray("[{\"zId\":\"abc\",\"profileid\":\"x\"},{\"zId\":\"120\",\"profileid\":\"new\"}]"));
        assertEquals("failure", profiles.getString("result"));
        assertEquals("[\"abc\"]", profiles.getJSONArray("failedProfiles").toString());
        assertEquals("new", transaction(120).getProfileId());
        assertTrue(serviceLogged("Problem while Change ProfileId"));
        // In a renewal, each item gets its own status, so the bad zid does not stop zid 121.
        JSONObject renewal = new JSONObject("{\"serviceId\":901,\"RecurringFail\":[{\"zId\":\"abc\",\"profileid\":\"p\"},{\"zId\":\"121\",\"profileid\":\"p\"}]}");
        assertEquals("[{\"abc\":\"failure\"},{\"121\":\"success\"}]",
            STORE.renewSubscription(new JSONArray().put(renewal)).getJSONArray("result").toString());
    }

    @Test
    public void firstTimeUpgradeToTheFreePlanWithAddOnsIsRefused() throws Exception {
        // Store plan id 1 is the free plan; a first-time upgrade to it with add-ons is refused and
        // stores nothing, yet the same payload as a modify succeeds.
        assertEquals("failure", STORE.addSubscription("122", plan(1, 4, "[{\"id\":5001,\"total\":\"3\"}]")).getString("result"));
        assertNull(transaction(122));
        assertEquals("success", STORE.modifySubscription("122", plan(1, 4, "[{\"id\":5001,\"total\":\"3\"}]")).getString("result"));
    }
}
