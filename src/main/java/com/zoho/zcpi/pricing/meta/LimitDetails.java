/*
 * Describes one plan limit: fixed max and min counts, plus optional rules tying it to another
 * limit (based-on limit and count, moreThan values, a skip flag) and pricing criteria. Once lock
 * is called, setSkipCount and addRules throw RuntimeException, but addCriteria still works.
 * PlanConfig.addLimit locks each limit as it is stored.
 */
package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.component.PlanLimit;

public class LimitDetails {
    private PlanLimit limit;
    private long maxCount;
    private long mincount;
    private long basedOnCount;
    private PlanLimit basedOnLimit;
    private boolean skipMinCount = false;
    private int moreThan;
    private int moreThanValue;
    private boolean basedOnLimitSkip;
    private boolean isLock = false;

    /**
     * Guard called by the mutators that must stop working after lock.
     */
    private void validateObject() {
        if (this.isLock) {
            throw new RuntimeException("Object Can't be modified");
        }
    }

    public void lock() {
        isLock = true;
    }

    PricingCriteria criteriaObject;

    public PlanLimit getLimit() {
        return this.limit;
    }

    public long getMaxCount() {
        return this.maxCount;
    }

    public long getMincount() {
        return this.mincount;
    }

    /**
     * Returns 0 when no based-on limit is set, so 0 here means there is none.
     */
    public int getBasedOnId() {
        return basedOnLimit != null ? basedOnLimit.getLimitId() : 0;
    }

    public PlanLimit getBasedOnLimit() {
        return this.basedOnLimit;
    }

    public long getBasedOncount() {
        return this.basedOnCount;
    }

    /**
     * Sets the flag read by skipMinCount(). It fails once the object is locked.
     */
    public void setSkipCount(boolean setValue) {
        this.validateObject();
        skipMinCount = setValue;
    }

    public boolean skipMinCount() {
        return this.skipMinCount;
    }

    public int getMoreThan() {
        return moreThan;
    }

    public int getMoreThanValue() {
        return moreThanValue;
    }

    public boolean isSkipBaseOnCalculation() {
        return this.basedOnLimitSkip;
    }

    /**
     * Sets Limit and count for that plan.
     *
     * @param limit
     *
     * @param maxCount
     *
     * @param minCount
     *
     */
    public LimitDetails(PlanLimit limit, long maxCount, long minCount) {
        // The limit and the max and min counts are set only here and have no setters.
        this.limit = limit;
        this.maxCount = maxCount;
        this.mincount = minCount;
    }

    /**
     * Rules for calculation based on other LimitDetails.
     *
     * @param basedOnCount
     *
     * @param basedOnLimit
     *
     * @param moreThan
     *
     * @param moreThanValue
     *
     * @param basedOnLimitSkip
     *
     */
    public void addRules(long basedOnCount, PlanLimit basedOnLimit, int moreThan, int moreThanValue,
                         boolean basedOnLimitSkip) {
        // Rules can only be added before lock. Every rule field is overwritten on each call.
        this.validateObject();
        this.basedOnLimit = basedOnLimit;

        this.basedOnCount = basedOnCount;
        this.moreThan = moreThan;
        this.moreThanValue = moreThanValue;
        this.basedOnLimitSkip = basedOnLimitSkip;
    }

    /**
     * Not guarded by the lock, so criteria can still be attached after PlanConfig.addLimit has
     * locked this object.
     */
    public void addCriteria(PricingCriteria criteriaObject) {
        this.criteriaObject = criteriaObject;
    }

    public PricingCriteria getCriteria() {
        return this.criteriaObject;
    }

}
