/*
 * Holds the one concrete pricing handler chosen by configuration and exposes it through static
 * accessors, plus instance lookups over the plan, limit, feature and add-on arrays that a subclass
 * supplies. The static initializer creates that handler once. getServiceEntity delegates to the
 * handler. getPlanConfigHolder passes the handler's service to ZCPricingConfig. Each lookup calls
 * an abstract array getter and compares one id or key, while the remaining abstract methods leave
 * service identity, config path, criteria checks and limit updates to the subclass.
 */
package com.zoho.zcpi.service.wrapper;

import com.zoho.zcpi.pricing.component.Plan;
import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.component.PlanFeature;
import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.service.constants.PricingPropertiesUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single handler instance exists per JVM. It is created reflectively from the
 * pricing.servicehandler property, so the class must have a public no-arg constructor.
 */
public abstract class ServiceHandler {

    protected static Logger logger = Logger.getLogger(ServiceHandler.class.getName());

    /**
     * Set only by the static initializer. It stays null when the property is missing, since
     * Class.forName(null) throws, or when construction fails.
     */
    private static ServiceHandler sh;

    static {
        if (sh == null) {
            try {
                // The named class must extend ServiceHandler, otherwise the cast throws
                // ClassCastException, which the catch below also absorbs.
                sh = (ServiceHandler) Class.forName(PricingPropertiesUtil.SERVICEHANDLER_CLASS).getConstructor()
                    .newInstance();
            }
            catch (Exception ex) {
                // The failure is only logged, so class initialization still succeeds and the
                // problem shows up later as a null handler.
                logger.log(Level.SEVERE, "[ZCPI] SERVICEHANDLER : " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns null when creation failed, so callers such as PricingPropertiesUtil.getXMLDocument
     * then throw NullPointerException.
     */
    public static ServiceHandler getInstance() {
        return sh;
    }

    public static ServicePlanEntity getServiceEntity(PricingConstants.Service service, int planNo) {
        // With no handler this throws NullPointerException, as does getPlanConfigHolder.
        return sh.getServicePlanEntity(service, planNo);
    }

    public static PlanConfigHolder getPlanConfigHolder() {
        // Resolved on each call through ZCPricingConfig. The result is null when no holder is
        // registered for the handler's service.
        return ZCPricingConfig.getInstance().getPlanConfigHolder(sh.getService());
    }

    /**
     * The lookups below scan the subclass arrays linearly. The first match wins, and null is
     * returned when nothing matches.
     */
    public PlanLimit getLimitFromId(int limitid) {
        // getLimits is called on every lookup, and a null array from the subclass would throw
        // NullPointerException here.
        for (PlanLimit limit : getLimits()) {
            if (limit.getLimitId() == limitid) {
                return limit;
            }
        }
        return null;
    }

    public PlanLimit getLimitFromKey(int limitKey) {
        for (PlanLimit limit : getLimits()) {
            if (limit.getLimitKey() == limitKey) {
                return limit;
            }
        }
        return null;
    }

    public PlanFeature getFeature(int featureId) {
        for (PlanFeature feature : getFeatures()) {
            if (feature.getFeatureId() == featureId) {
                return feature;
            }
        }
        return null;
    }

    public PlanAddOn getAddOn(int addOnKey) {
        // This calls the no-argument getAddOn overload declared below, not this method, and
        // matches on the add-on key rather than an id.
        for (PlanAddOn addon : getAddOn()) {
            if (addon.getKey() == addOnKey) {
                return addon;
            }
        }
        return null;
    }

    public Plan getPlan(int planNo) {
        for (Plan plan : getPlan()) {
            if (plan.getPlanNo() == planNo) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Abstract members below are implemented by the configured subclass and reached through the
     * instance held in sh.
     */
    public abstract ServicePlanEntity getServicePlanEntity(PricingConstants.Service service, int planNo);

    public abstract ZCPricingConfig getZCPricingConfig() throws Exception;

    public abstract PlanLimit[] getLimits();

    public abstract PlanAddOn[] getAddOn();

    public abstract PlanFeature[] getFeatures();

    public abstract PricingConstants.Service getService();

    public abstract String getServicePath();

    public abstract Plan[] getPlan();

    public abstract boolean isCriteriaSatisfied(PlanConfig planConfig, PricingConstants.PlanPeriod planPeriod,
        LimitDetails limitDetails, FeatureDetails featureDetails, Map<Integer, Long> addOnObj);

    public abstract Long getTempStoreValue(AddOnConfig addOnConfig, Long addOnValue);

    public abstract Long getTempServiceValue(AddOnConfig addOnConfig, Long addOnValue);

    public abstract void updateLimit(ServicePlanEntity servicePlanEntity, Map<Integer, Map<Integer, Long>> fullLimitMap);

    public abstract Map<String, List<Integer>> getVersionVsPlanMap(PricingConstants.Service service);

    public abstract boolean isLivePlan(PricingConstants.Service service, int planNo);

}
