/*
 * Registry of one service's plans and add-ons. It maps plan number to PlanConfig, store plan id to
 * plan number, trial plan to paid plan, and add-on id to AddOnConfig, and it can hold a default
 * free plan. It is filled during config loading. unmodifiableObject then wraps the maps so that
 * later puts throw UnsupportedOperationException. defaultFreeConfig is not wrapped, so
 * addPlanConfig can still replace it if the plan map accepts the put. getInstance always returns a
 * new holder.
 */
package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.constants.PricingConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PlanConfigHolder {
    private PricingConstants.Service service;
    protected Map<Integer, PlanConfig> planMap = new HashMap();
    protected Map<Integer, Integer> storeIdVsplanNo = new HashMap<>();
    protected Map<Integer, Integer> trialVsPaidPlans = new HashMap<>();
    protected Map<Long, AddOnConfig> addOnMap = new HashMap<>();
    protected PlanConfig defaultFreeConfig = null;

    public static PlanConfigHolder getInstance(PricingConstants.Service service) {
        return new PlanConfigHolder(service);
    }

    private PlanConfigHolder(PricingConstants.Service service) {
        this.service = service;
    }

    /**
     * After this call, addPlanConfig, addTrialVsPaidPlan and addAddOnConfig throw
     * UnsupportedOperationException, and the getters return read-only views.
     */
    public void unmodifiableObject() {
        planMap = Collections.unmodifiableMap(planMap);
        storeIdVsplanNo = Collections.unmodifiableMap(storeIdVsplanNo);
        trialVsPaidPlans = Collections.unmodifiableMap(trialVsPaidPlans);
        addOnMap = Collections.unmodifiableMap(addOnMap);
    }

    public Map<Integer, PlanConfig> getAllPlanDetails() {
        return planMap;
    }

    public void addTrialVsPaidPlan(int trialPlanNo, int paidPlan) {
        this.trialVsPaidPlans.put(trialPlanNo, paidPlan);
    }

    public PlanConfig getDefaultFree() {
        return this.defaultFreeConfig;
    }

    /**
     * The config is locked before it is stored, so its setters fail from then on. It becomes the
     * default free plan only when the flag is set and its type is free; a later call meeting both
     * conditions replaces it. A duplicate plan number or store id overwrites the earlier entry.
     */
    public void addPlanConfig(PlanConfig planConfig, boolean isdefaultfree) {
        planConfig.lock();
        if (isdefaultfree) {
            if (planConfig.isFreePlan()) {
                defaultFreeConfig = planConfig;
            }
        }
        planMap.put(planConfig.getPlanNo(), planConfig);
        storeIdVsplanNo.put(planConfig.getStorePlanId(), planConfig.getPlanNo());
    }

    public void addAddOnConfig(AddOnConfig addOnConfig) {
        addOnMap.put(addOnConfig.getAddOnId(), addOnConfig);
    }

    public PlanConfig getPlanConfig(int planNo) {
        return planMap.get(planNo);
    }

    /**
     * Returns -1 when the trial plan has no mapping; for example, an unmapped trial plan 7 gives
     * -1.
     */
    public int getPaidPlanForTrial(int trialPlan) {
        if (trialVsPaidPlans.containsKey(trialPlan)) {
            return trialVsPaidPlans.get(trialPlan);
        }
        return -1;
    }

    /**
     * Two-step lookup, store id to plan number to config. Returns null when the store id is
     * unknown.
     */
    public PlanConfig getPlanConfigFromStore(int storePlanId) {
        if (storeIdVsplanNo.containsKey(storePlanId)) {
            int planNo = storeIdVsplanNo.get(storePlanId);
            return getPlanConfig(planNo);
        }
        return null;
    }

    /**
     * Keyed by add-on id, unlike ServicePlanEntityWrapper.getAddOnMap, which keys its result by
     * add-on key.
     */
    public Map<Long, AddOnConfig> getAddonMap() {
        return addOnMap;
    }

    public AddOnConfig getAddOnConfig(Long addonid) {
        return addOnMap.get(addonid);
    }

    public PricingConstants.Service getService() {
        return service;
    }

    public Map<Integer, Integer> getTrialPlanMap() {
        return this.trialVsPaidPlans;
    }
}
