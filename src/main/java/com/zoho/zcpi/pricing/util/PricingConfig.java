/*
 * Static helpers that read plan and add-on metadata and turn it into lookup maps, expiry
 * timestamps and transaction parameters. Some go through ServiceHandler.getPlanConfigHolder() and
 * others through the holder registered for a service in the ZCPricingConfig singleton, so both
 * must be set up before these run. Each method builds a fresh result, and the logger is the only
 * shared state.
 */
package com.zoho.zcpi.pricing.util;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.ZCTransParams;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.service.wrapper.ServiceHandler;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PricingConfig {

    protected static Logger logger = Logger.getLogger(PricingConfig.class.getName());

    /**
     * Returns one entry per distinct add-on enum key, each set to 0; add-ons that share a key
     * collapse into one entry, so the result can be smaller than the add-on map.
     */
    public static Map<Integer, Long> getFullAddOnMap() {
        Iterator<AddOnConfig> addOnMapItr = ServiceHandler.getPlanConfigHolder().getAddonMap().values().iterator();
        Map<Integer, Long> returnMap = new HashMap<>();

        while (addOnMapItr.hasNext()) {
            AddOnConfig addOnObj = addOnMapItr.next();
            int addonKey = addOnObj.getAddOnEnum().getKey();
            if (!returnMap.containsKey(addonKey)) {
                returnMap.put(addonKey, 0L);
            }
        }
        return returnMap;
    }

    /**
     * @param service - Which Service
     * @return Map - Version VS Plan map
     */
    public static Map<String, List<Integer>> getVersionVsPlanMap(PricingConstants.Service service) {
        Map<String, List<Integer>> returnMap = new HashMap<>();
        PlanConfigHolder planHolder = ZCPricingConfig.getInstance().getPlanConfigHolder(service);

        // A service with no registered holder yields an empty map rather than null.
        if (planHolder != null) {
            // Groups plan numbers under their version in holder iteration order, so plans 1 and 2
            // at version A and plan 3 at version B give {A=[1,2], B=[3]}.
            for (PlanConfig planConfig : planHolder.getAllPlanDetails().values()) {
                String version = planConfig.getVersion();
                if (!returnMap.containsKey(version)) {
                    returnMap.put(version, new ArrayList<Integer>());
                }
                returnMap.get(version).add(planConfig.getPlanNo());
            }
        }
        return returnMap;
    }

    /**
     * @param planNo planNo
     * @return addOns associated to this planNo
     */
    public static Map<Long, AddOnConfig> getAddonMapForPlan(int planNo) {
        Iterator<AddOnConfig> addOnMapItr = ServiceHandler.getPlanConfigHolder().getAddonMap().values().iterator();
        Map<Long, AddOnConfig> returnMap = new HashMap<>();

        while (addOnMapItr.hasNext()) {
            AddOnConfig addOnObj = addOnMapItr.next();
            // The plan number is matched as its decimal text, such as "12", and a later add-on
            // with the same id replaces an earlier one.
            if (addOnObj.getPlans().contains("" + planNo)) {
                returnMap.put(addOnObj.getAddOnId(), addOnObj);
            }
        }
        return returnMap;
    }

    /**
     * Each value goes through toString and then Double.parseDouble, so numbers and numeric strings
     * both work. Non-numeric text throws NumberFormatException, and a missing key leaves its field
     * null.
     */
    public static ZCTransParams getZCTransParamsFromJSON(JSONObject planDetails,
        PricingConstants.SubscriptionMode subscriptionMode) throws Exception {
        Double recurringDue = null;
        Double dueNow = null;
        String transactionId = null;

        if (planDetails.has("recurringDue")) {
            recurringDue = Double.parseDouble(planDetails.get("recurringDue").toString());
        }

        if (planDetails.has("dueNow")) {
            dueNow = Double.parseDouble(planDetails.get("dueNow").toString());
        }

        // In the three recurring modes, amount overrides both dues: {dueNow:5, amount:20} in
        // RECURRING gives 20.0 for both. Other modes ignore amount.
        if (planDetails.has("amount")) {
            if (subscriptionMode.equals(PricingConstants.SubscriptionMode.RECURRING)
                || subscriptionMode.equals(PricingConstants.SubscriptionMode.RETRY_SUCCESS)
                || subscriptionMode.equals(PricingConstants.SubscriptionMode.RECURRING_FAILED)) {
                recurringDue = Double.parseDouble(planDetails.get("amount").toString());
                dueNow = recurringDue;
            }
        }

        if (planDetails.has("transactionid")) {
            transactionId = planDetails.get("transactionid").toString();
        }

        ZCTransParams zcTransParams = new ZCTransParams();
        zcTransParams.setTransactionId(transactionId);
        zcTransParams.setDueNow(dueNow);
        zcTransParams.setRecurringDue(recurringDue);

        return zcTransParams;
    }

    /**
     * Starts from now and adds each positive offset from the plan's expiry map, using the keys as
     * Calendar field numbers. Zero or negative offsets, a null plan or a null map leave the time
     * unchanged.
     */
    public static Timestamp getExpiryDate(PlanConfig planConfig) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        if (planConfig != null && planConfig.getExpiryTime() != null) {
            Map<Integer, Integer> expiryTimeMap = planConfig.getExpiryTime();

            for (Map.Entry<Integer, Integer> timeComponent : expiryTimeMap.entrySet()) {
                int component = timeComponent.getKey();
                int value = timeComponent.getValue();
                if (value > 0) {
                    // The default lenient Calendar carries an overflow into the next field, so
                    // adding 3 to MONTH in November gives February of the following year.
                    cal.set(component, cal.get(component) + value);
                }
            }
        }
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Get plan details from the current service's plan config holder based on plan number provided.
     * 
     * @param planNo Plan Number
     * @return Plan Object
     */
    @Deprecated
    public static PlanConfig getPlanDetails(int planNo) {
        return ServiceHandler.getPlanConfigHolder().getPlanConfig(planNo);
    }

    /**
     * True only when the text parses as a signed 64-bit long. Null, blank text, decimals and
     * out-of-range text such as 9223372036854775808 all give false without logging.
     */
    public static boolean isValidateLong(String value) {
        boolean flag = false;
        try {
            Long.parseLong(value);
            flag = true;
        } catch (NumberFormatException numberFormatExc) {
            flag = false;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            flag = false;
        }

        return flag;
    }

    public static Collection<PlanConfig> getAllPlanConfig(PricingConstants.Service service) {
        // The service must have a registered holder.
        return ZCPricingConfig.getInstance().getPlanConfigHolder(service).getAllPlanDetails().values();
    }

    public static boolean isFreePlan(int storePlanid) {
        // Looks plans up by store plan id, not plan number; an unknown id counts as not free.
        PlanConfig planConfig = ServiceHandler.getPlanConfigHolder().getPlanConfigFromStore(storePlanid);
        return planConfig != null && planConfig.isFreePlan();
    }

    public static boolean isTrial(PricingConstants.Service service, int planNo) {
        PlanConfig planConfig = ZCPricingConfig.getInstance().getPlanConfigHolder(service).getPlanConfig(planNo);
        // An unknown plan number counts as not a trial, but the service itself must have a holder.
        return planConfig != null ? planConfig.isTrialPlan() : false;
    }

}
