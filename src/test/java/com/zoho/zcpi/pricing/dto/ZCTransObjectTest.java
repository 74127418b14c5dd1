/*
 * Pins down how ZCTransObject derives its mode, transaction type, next date and plan period. Also
 * checks how PricingConfig parses transaction parameters and long strings, and how
 * PricingConstants enums map values back to constants. The assertions are the expected values.
 * Each test builds its own objects, so they do not depend on run order.
 */
package com.zoho.zcpi.pricing.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.zcpi.pricing.constants.PricingConstants.PlanPeriod;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.meta.TransType;
import com.zoho.zcpi.pricing.util.PricingConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Transaction rules and the constants' lookups.
 */
public class ZCTransObjectTest {

    @Test
    public void modeFollowsTheFirstTimeUpgradeAndThePreviousMode() {
        // A new transaction for plan 3 starts in EMPTY_MODE with type DISABLE, before any mode is
        // set.
        ZCTransObject transObj = new ZCTransObject(2L, 3);
        assertEquals(SubscriptionMode.EMPTY_MODE, transObj.getMode());
        assertEquals(TransType.DISABLE, transObj.getTransType());
        transObj.setMode(SubscriptionMode.FIRST_TIME_UPGRADE);
        assertEquals(SubscriptionMode.FIRST_TIME_UPGRADE, transObj.getMode());
        // With a previous status of RECURRING_FAILED_CANCEL, FIRST_TIME_UPGRADE is reported as
        // UPGRADE and the type becomes SYSTEM_ENABLE. A previous TRIAL_ENABLE keeps it as
        // FIRST_TIME_UPGRADE.
        transObj.setPreZCTranStatus("RECURRING_FAILED_CANCEL");
        assertEquals(SubscriptionMode.UPGRADE, transObj.getMode());
        assertEquals(TransType.SYSTEM_ENABLE, transObj.getTransType());
        transObj.setPreZCTranStatus("TRIAL_ENABLE");
        assertEquals(SubscriptionMode.FIRST_TIME_UPGRADE, transObj.getMode());
        transObj.setFirstTimeUpgrade(false);
        // Once the first-upgrade flag is off, pause yields SYSTEM_DISABLE and resume yields
        // SYSTEM_ENABLE. An explicit setTransType then overrides the type derived from the mode.
        transObj.setMode(SubscriptionMode.PAUSE_SUBSCRIPTION);
        assertEquals(TransType.SYSTEM_DISABLE, transObj.getTransType());
        transObj.setMode(SubscriptionMode.RESUME_SUBSCRIPTION);
        assertEquals(TransType.SYSTEM_ENABLE, transObj.getTransType());
        transObj.setTransType(TransType.ENABLE);
        assertEquals(TransType.ENABLE, transObj.getTransType());
    }

    @Test
    public void nextDateComesFromThePlansExpiryTime() {
        // Plan 2's next date must be more than 336 and at most 360 hours ahead, which is a 15-day
        // window. Plan 3 does not schedule.
        ZCTransObject trial = new ZCTransObject(3L, 2);
        long hours = TimeUnit.MILLISECONDS.toHours(trial.getNextTransactionDate().getTime() - System.currentTimeMillis());
        assertTrue(hours > 14 * 24 && hours <= 15 * 24);
        assertTrue(trial.isScheduleEnable());
        assertFalse(new ZCTransObject(3L, 3).isScheduleEnable());
        assertEquals("Monthly", trial.getPlanPeriod());
        // Setting UNLIMITED through setPlanInfo still reads back as "Monthly".
        // setPlanPeriod("Yearly") reads back as YEARLY_PAYMENT.
        trial.setPlanInfo("p", PlanPeriod.UNLIMITED, null);
        assertEquals("Monthly", trial.getPlanPeriod());
        trial.setPlanPeriod("Yearly");
        assertEquals(PlanPeriod.YEARLY_PAYMENT, trial.getPlanPeriodEnum());
        // A null argument gives an expiry date within one minute of now.
        assertTrue(Math.abs(PricingConfig.getExpiryDate(null).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void transParamsTakeTheAmountOnlyForRenewals() throws Exception {
        // recurringDue is a string here and the other fields are numbers, so both forms are
        // parsed.
        JSONObject json = new JSONObject("{\"recurringDue\":\"10\",\"dueNow\":5,\"amount\":7,\"transactionid\":99}");
        // A first upgrade takes recurringDue 10 and dueNow 5, and turns transactionid 99 into
        // "99". A RETRY_SUCCESS renewal uses amount 7 for both fields. An empty JSON gives a null
        // dueNow.
        ZCTransParams upgrade = PricingConfig.getZCTransParamsFromJSON(json, SubscriptionMode.FIRST_TIME_UPGRADE);
        assertEquals(Double.valueOf(10), upgrade.getRecurringDue());
        assertEquals(Double.valueOf(5), upgrade.getDueNow());
        assertEquals("99", upgrade.getTransactionId());
        ZCTransParams renewal = PricingConfig.getZCTransParamsFromJSON(json, SubscriptionMode.RETRY_SUCCESS);
        assertEquals(Double.valueOf(7), renewal.getRecurringDue());
        assertEquals(Double.valueOf(7), renewal.getDueNow());
        assertNull(PricingConfig.getZCTransParamsFromJSON(new JSONObject(), SubscriptionMode.RECURRING).getDueNow());
    }

    @Test
    public void validatesLongs() {
        // A leading minus is accepted. A leading space, a decimal point and null are all rejected.
        assertTrue(PricingConfig.isValidateLong("-12"));
        assertFalse(PricingConfig.isValidateLong(" 12"));
        assertFalse(PricingConfig.isValidateLong("1.5"));
        assertFalse(PricingConfig.isValidateLong(null));
    }

    @Test
    public void constantsLookUpPeriodsAndModes() {
        // Yearly is 4 as a store period and 3 as a pay period. Looking up either number with the
        // other method returns null, and an unknown string falls back to monthly.
        assertEquals(PlanPeriod.YEARLY_PAYMENT, PlanPeriod.getStorePeriod(4));
        assertNull(PlanPeriod.getStorePeriod(3));
        assertEquals(PlanPeriod.YEARLY_PAYMENT, PlanPeriod.getPlanPeriod(3));
        assertNull(PlanPeriod.getPlanPeriod(4));
        assertEquals(PlanPeriod.MONTHLY_PAYMENT, PlanPeriod.getPlanPeriod("Weekly"));
        // Mode lookup is an exact match: "" resolves to EMPTY_MODE and null to null. Store types
        // are case-sensitive.
        assertEquals(SubscriptionMode.RECURRING, SubscriptionMode.getMode("RECURRING"));
        assertEquals(SubscriptionMode.EMPTY_MODE, SubscriptionMode.getMode(""));
        assertNull(SubscriptionMode.getMode(null));
        assertEquals(SubscriptionMode.PAUSE_SUBSCRIPTION, SubscriptionMode.getModeFromStoreType("PauseSubscription"));
        assertEquals(SubscriptionMode.RESUME_SUBSCRIPTION, SubscriptionMode.getModeFromStoreType("ResumeSubscription"));
        assertNull(SubscriptionMode.getModeFromStoreType("pausesubscription"));
    }
}
