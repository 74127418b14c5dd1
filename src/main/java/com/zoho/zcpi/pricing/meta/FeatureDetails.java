/*
 * Holds a feature's usage mode and an optional pricing criteria for a plan.
 * PlanConfig.getFeatureMap hands out clones. The clone is shallow, so the feature and criteria
 * objects are shared between copies, and only usageMode can diverge through setUsageMode.
 */
package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.component.PlanFeature;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FeatureDetails implements Cloneable {

    protected static Logger logger = Logger.getLogger(FeatureDetails.class.getName());
    private PlanFeature feature;
    private int usageMode;
    PricingCriteria criteriaObject;

    public PlanFeature getFeature() {
        return feature;
    }

    public int getUsageMode() {
        return usageMode;
    }

    public void setUsageMode(int usageMode) {
        this.usageMode = usageMode;
    }

    public FeatureDetails(PlanFeature feature, int usageMode) {
        this.feature = feature;
        this.usageMode = usageMode;
    }

    /**
     * Because the class implements Cloneable, super.clone does not throw here. The catch branch
     * logs the exception and returns null.
     */
    public FeatureDetails clone() {
        try {
            return (FeatureDetails) super.clone();
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public void addCriteria(PricingCriteria criteriaObject) {
        this.criteriaObject = criteriaObject;
    }

    public PricingCriteria getCriteria() {
        return this.criteriaObject;
    }
}
