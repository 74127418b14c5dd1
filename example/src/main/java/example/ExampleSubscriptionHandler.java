/*
 * Keeps one Account per zid in a static map shared by all instances. populate stores the incoming
 * transaction and postSubscription copies its computed limits and features. getZCTransObject and
 * loadSubscriptionInfo parse the inherited zid string of the current scope. addUserToService hands
 * out zids and records the owner. If an account was never created through it, its zuid stays 0,
 * and that 0 is what loadSubscriptionInfo and loadPrivilege see.
 */
package example;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.subscription.dto.SubscriptionInfo;
import com.zoho.zcpi.subscription.wrapper.SubscriptionHandlerWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The calling service's SubscriptionHandler. Accounts are kept in memory, keyed by zid; the zid
 * of the scope comes from setScope.
 */
public class ExampleSubscriptionHandler extends SubscriptionHandlerWrapper {

    /**
     * What the service keeps for an account: its current transaction and the limits and features
     * applied from it.
     */
    public static class Account {
        /**
         * Stays 0 until addUserToService sets it. loadPrivilege matches users on this value.
         */
        private long zuid;
        /**
         * Set when getAccount first creates the account. loadSubscriptionInfo reports it as the
         * plan's start time.
         */
        private long createdTime = System.currentTimeMillis();
        private ZCTransObject transaction;
        private Map<Integer, Map<Integer, Long>> limits;
        private Map<Integer, Integer> features;

        public ZCTransObject getTransaction() {
            return transaction;
        }

        public Map<Integer, Map<Integer, Long>> getLimits() {
            return limits;
        }

        public Map<Integer, Integer> getFeatures() {
            return features;
        }
    }

    /**
     * ConcurrentHashMap allows accounts to be read and created from several threads.
     */
    private static final Map<Long, Account> ACCOUNTS = new ConcurrentHashMap<>();
    /**
     * incrementAndGet gives each caller a distinct zid: 90000001, then 90000002, and so on.
     */
    private static final AtomicLong LAST_ZID = new AtomicLong(90000000L);

    public static Account getAccount(long zid) {
        // Every lookup creates a missing account, so callers never get null, even for an unknown
        // zid.
        return ACCOUNTS.computeIfAbsent(zid, key -> new Account());
    }

    @Override
    protected void init() {
        // Accounts are in memory, so a scope needs nothing loaded.
    }

    @Override
    public void populate(ZCTransObject transObj) {
        // Stores the caller's object itself, so later changes made to it through that reference
        // also show up here.
        getAccount(transObj.getZid()).transaction = transObj;
    }

    @Override
    public void postSubscription(ZCTransObject transObj) throws Exception {
        Account account = getAccount(transObj.getZid());
        account.limits = transObj.getLimits();
        account.features = transObj.getFeatures();
    }

    @Override
    public ZCTransObject getZCTransObject() throws Exception {
        // zid is a string from the scope. A non-numeric value makes parseLong throw
        // NumberFormatException.
        ZCTransObject transObj = getAccount(Long.parseLong(zid)).transaction;
        // An account without a transaction is on the default free plan.
        return transObj != null ? transObj : new ZCTransObject(Long.parseLong(zid), getServiceFreePlanEntity());
    }

    @Override
    public void loadSubscriptionInfo(SubscriptionInfo subInfo) throws Exception {
        Account account = getAccount(Long.parseLong(zid));
        ZCTransObject transObj = getZCTransObject();
        ServicePlanEntity spe = transObj.getServicePlanEntity();
        subInfo.setPlanInfo(spe.getPlanNo(), spe.getPlanName(), spe.getPlanId());
        // The duration runs from the account's creation time to the transaction's next transaction
        // date.
        subInfo.setPlanDuration(account.createdTime, transObj.getPlanPeriodEnum(),
            transObj.getNextTransactionDate().getTime());
        Map<Integer, Long> storeAddOns = transObj.getAddOnMap(PricingConstants.AddOnType.STORE);
        // A transaction with no store add-on map simply reports none.
        if (storeAddOns != null) {
            subInfo.loadStoreAddOn(spe, storeAddOns);
        }
        subInfo.setCompanyInfo(account.zuid, "Company " + zid);
        subInfo.addAdminZuid(account.zuid);
    }

    @Override
    public void loadPrivilege(long zuid, SubscriptionInfo subInfo) {
        // Scans every account, so a user who created several accounts gets a privilege entry for
        // each.
        for (Map.Entry<Long, Account> entry : ACCOUNTS.entrySet()) {
            if (entry.getValue().zuid == zuid) {
                subInfo.addPrivilegeUser(entry.getKey(), "Company " + entry.getKey(), true);
            }
        }
    }

    @Override
    public Map<Integer, Map<Integer, Long>> getOtherAddOnMap() {
        // The example sells every add-on through the store.
        return new HashMap<>();
    }

    @Override
    public Long addUserToService(long zuid) {
        // Incremented before the account is created, so the returned zid is always new within this
        // run.
        long newZid = LAST_ZID.incrementAndGet();
        getAccount(newZid).zuid = zuid;
        return newZid;
    }
}
