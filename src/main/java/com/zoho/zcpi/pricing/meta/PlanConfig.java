package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.component.Plan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Built through the setters, then locked when PlanConfigHolder.addPlanConfig registers it. After
 * that every setter throws RuntimeException.
 */
public class PlanConfig {
    private int storePlanId;
    private Plan planObj;
    private int basedonPlanId;
    private String planName;
    private String planType = "";
    private String version = "";
    private boolean isbundleplan = false;
    private boolean subscriptionLink = true;
    private boolean isHigherPlan = false;
    private PlanType planTypeEnum;
    private Map<Integer, LimitDetails> limits = new HashMap<>();
    private Map<Integer, FeatureDetails> features = new HashMap<>();
    /**
     * Null until setExpiryTime is called.
     */
    private Map<Integer, Integer> expiryTime = null;
    private int amount;
    private int baseLimit;
    private boolean isLock;

    private void validateObject() {
        if (this.isLock) {
            throw new RuntimeException("Object Can't be modified");
        }
    }

    /**
     * Wraps limits and features in unmodifiable views. These still reflect changes made through
     * the map given to setFeatures. expiryTime and criteria are not covered.
     */
    public void lock() {
        this.limits = Collections.unmodifiableMap(limits);
        this.features = Collections.unmodifiableMap(features);
        isLock = true;
    }

    PricingCriteria criteriaObject;

    public static PlanConfig getInstance(Plan planObj) {
        return new PlanConfig(planObj);
    }

    PlanConfig(Plan planObj) {
        this.planObj = planObj;
    }

    public Plan getPlan() {
        return this.planObj;
    }

    /**
     * Compares by reference.
     */
    public boolean is(Plan plan) {
        return planObj == plan;
    }

    public boolean isNot(Plan plan) {
        return planObj != plan;
    }

    /**
     * Sets the basic informations of this plan config. Informations of this object is used for criteria
     * limit details
     *
     * @param name
     * @param planType
     * @param version
     * @param baseLimit
     */
    public void setBasicInfo(String name, PlanType planType, String version, int baseLimit) {
        // planType must be non-null. Its string value is kept for the isXxxPlan checks.
        this.validateObject();
        this.planName = name;
        this.planTypeEnum = planType;
        this.planType = planType.getValue();
        this.version = version;
        this.baseLimit = baseLimit;
    }

    /**
     * Set Store info Of plan config
     *
     * @param storeplanid
     * @param amount
     * @param isbundleplan
     */
    public void setStoreInfo(int storeplanid, int amount, boolean isbundleplan) {
        this.validateObject();
        this.storePlanId = storeplanid;
        this.amount = amount;
        this.isbundleplan = isbundleplan;
    }


    /**
     * Set Info about its subscription details like upgrade link and downgrade link
     *
     * @param ishigherplan
     * @param subscriptionlink
     */
    public void setSubscriptionInfo(boolean ishigherplan, boolean subscriptionlink) {
        this.validateObject();
        this.isHigherPlan = ishigherplan;
        this.subscriptionLink = subscriptionlink;
    }

    /**
     * Set the expiry time map of this plan
     *
     * @param expiryTime
     */
    public void setExpiryTime(Map<Integer, Integer> expiryTime) {
        this.validateObject();
        this.expiryTime = expiryTime;
    }

    public void setBasedOnPlanNo(int basedonPlanId) {
        this.validateObject();
        this.basedonPlanId = basedonPlanId;
    }

    public Map<Integer, FeatureDetails> getFeatures() {
        return this.features;
    }

    public void setFeatures(Map<Integer, FeatureDetails> features) {
        this.validateObject();
        this.features = features;
    }

    /**
     * Locks the limit before storing it. Limits are keyed by limit id, so adding the same id again
     * replaces the old entry.
     */
    public void addLimit(LimitDetails limitDetails) {
        this.validateObject();
        limitDetails.lock();
        int limitid = limitDetails.getLimit().getLimitId();
        this.limits.put(limitid, limitDetails);
    }

    /**
     * The holder keys its plan map by this, so planObj must be non-null.
     */
    public int getPlanNo() {
        return this.planObj.getPlanNo();
    }

    public int getAmount() {
        return this.amount;
    }

    public int getStorePlanId() {
        return storePlanId;
    }

    public Map<Integer, LimitDetails> getLimits() {
        return this.limits;
    }

    public String getPlanName() {
        return this.planName;
    }

    public PlanType getPlanType() {
        return this.planTypeEnum;
    }

    public int getBaseLimit() {
        return baseLimit;
    }

    /**
     * Check whether the plantype is trial
     *
     * @return true if trial plan
     */
    public boolean isTrialPlan() {
        // Compared by string. Before setBasicInfo the type is "", so all four checks return false.
        return planType.equals(PlanType.TRIAL.getValue());
    }

    /**
     * Check whether the plantype is paid
     *
     * @return true if paid plan
     */
    public boolean isPaidPlan() {
        return planType.equals(PlanType.PAID.getValue());
    }

    /**
     * Check whether the plantype is free
     *
     * @return true if free plan
     */
    public boolean isFreePlan() {
        return planType.equals(PlanType.FREE.getValue());
    }

    /**
     * Check whether the plantype is free edition
     *
     * @return true if free edition plan
     */
    public boolean isFreeEdition() {
        return planType.equals(PlanType.FREE_EDITION.getValue());
    }


    /**
     * Returns a new map of shallow clones, so callers can change usageMode without touching the
     * locked config. getFeatures returns the stored map itself.
     */
    public Map<Integer, FeatureDetails> getFeatureMap() {
        Map<Integer, FeatureDetails> featureMap = new HashMap<>();
        for(Map.Entry<Integer, FeatureDetails> featureEntry : features.entrySet()) {
            featureMap.put(featureEntry.getKey(), featureEntry.getValue().clone());
        }
        return featureMap;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Check whether the plan is bundle plan
     *
     * @return true if bundle plan
     */
    public boolean isBundleService() {
        return isbundleplan;
    }

    /**
     * Check whether the subscription link is enabled
     *
     * @return true if subscription link is enabled
     */
    public boolean isSubscriptionLinkEnabled() {
        return subscriptionLink;
    }

    public boolean isHigherPlan() {
        return this.isHigherPlan ;
    }

    public Map<Integer, Integer> getExpiryTime() {
        return expiryTime;
    }

    public int getBasedOnPlanNo() {
        return basedonPlanId;
    }

    public void addCriteria(PricingCriteria criteriaObject) {
        this.criteriaObject = criteriaObject;
    }

    public PricingCriteria getCriteria() {
        return this.criteriaObject;
    }

}
