/*
 * Runs one account of the example service through a fixed sequence of store transactions and
 * prints what was stored after each step. main first prints the configured plans, then gets a new
 * zid from addUserToService. Each later call uses that zid. play builds a ZCTransObject for a plan
 * and mode, sends it through StoreOperation.doAction, and reads back the in-memory Account that
 * ExampleSubscriptionHandler keeps for that zid. The steps run in a fixed order: trial, first
 * upgrade with add-ons, renewal, cancel. After them, main prints the subscription info the store
 * builds.
 */
package example;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.subscription.store.StoreSubscriptionImpl;
import com.zoho.zcpi.subscription.tools.StoreOperation;
import com.zoho.zcpi.subscription.tools.StoreTestingTool;

import example.ExampleServiceHandler.ExampleAddOn;
import example.ExampleServiceHandler.ExamplePlan;

/**
 * Plays the store for one account of the example service and prints what the library computed
 * after each call. Run with -Dapp.home=example.
 */
public class ExampleMain {

    /**
     * One user id serves two purposes: addUserToService stores it as the account owner, and play
     * sets it on every transaction.
     */
    private static final long ZUID = 7001L;

    public static void main(String[] args) throws Exception {
        System.out.println("Plans: " + StoreTestingTool.getInstance().getPlanJSONArray(PricingConstants.Service.CREATOR));
        // The zid comes from a counter that starts at 90000000, so the first account in a run is
        // 90000001.
        long zid = new ExampleSubscriptionHandler().addUserToService(ZUID);

        play(zid, ExamplePlan.TRIAL, SubscriptionMode.TRIAL_ENABLE, new AddOnObject());
        AddOnObject addOns = new AddOnObject();
        // Store add-ons are keyed by ExampleAddOn. This step buys 3 extra users and 1 payments
        // add-on on the first upgrade only, since the later steps pass an empty AddOnObject.
        addOns.addAddonEntity(PricingConstants.AddOnType.STORE, ExampleAddOn.EXTRA_USERS, 3L);
        addOns.addAddonEntity(PricingConstants.AddOnType.STORE, ExampleAddOn.PAYMENTS, 1L);
        play(zid, ExamplePlan.STANDARD, SubscriptionMode.FIRST_TIME_UPGRADE, addOns);
        play(zid, ExamplePlan.STANDARD, SubscriptionMode.RECURRING, new AddOnObject());
        play(zid, ExamplePlan.STANDARD, SubscriptionMode.CANCELLED, new AddOnObject());

        System.out.println("Subscription info: " + new StoreSubscriptionImpl()
            .getServiceSubscriptionInfo(String.valueOf(zid), PricingConstants.Service.CREATOR.getStoreServiceId()));
    }

    private static void play(long zid, ExamplePlan plan, SubscriptionMode mode, AddOnObject addOns) throws Exception {
        // The plan is passed by number, so STANDARD becomes plan 3.
        ZCTransObject transObj = new ZCTransObject(zid, plan.getPlanNo());
        transObj.setZuid(ZUID);
        transObj.setProfileId("profile-" + zid);
        transObj.setMode(mode);
        transObj.setAddonObject(addOns);
        // doAction either returns true or throws, so a step the store rejects ends main before
        // anything is printed for it.
        StoreOperation.getInstance().doAction(transObj);

        // getAccount creates an empty Account if none exists. Limits and features hold whatever
        // postSubscription last stored for this zid, or null if it has not run.
        ExampleSubscriptionHandler.Account account = ExampleSubscriptionHandler.getAccount(zid);
        System.out.println(mode + ": plan " + account.getTransaction().getServicePlanEntity().getPlanName()
            + ", limits " + account.getLimits() + ", features " + account.getFeatures());
    }
}
