/*
 * Implements the ServicePlanEntity lookups on top of a PlanConfig and a PlanConfigHolder supplied
 * by the subclass. Limit and feature queries go through the PlanMediator. Name, version and store
 * id come from planConfig. Add-ons are filtered from the holder. Subclasses must set planConfig
 * and pm before these methods are used.
 */
package com.zoho.zcpi.pricing.entity;

import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class ServicePlanEntityWrapper extends ServicePlanEntity {

    protected PlanConfig planConfig = null;

    /**
     * Returns null while pm is unset.
     */
    public LimitDetails getLimitDetails(PlanLimit limitEnu) {
        return pm != null ? pm.getLimitDetails(limitEnu) : null;
    }

    public Map<Integer, FeatureDetails> getFeatureMap() throws Exception {
        return pm != null ? pm.getFeatureMap() : null;
    }

    public Map<Integer, AddOnConfig> getAddOnMap() {
        Map<Integer, AddOnConfig> returnMap = new HashMap();
        // Keeps the add-ons whose plan list contains this plan number as a string; for example,
        // planNo 3 matches "3". The result is keyed by add-on key, not by the add-on id that keys
        // the holder's map, so two add-ons with the same key keep only the later one.
        getPlanConfigHolder().getAddonMap().values().stream().filter((addOnObj) -> (addOnObj.getPlans().contains(planNo + ""))).forEachOrdered((addOnObj) -> {
            returnMap.put(addOnObj.getKey(), addOnObj);
        });
        return returnMap;
    }

    public String getPlanName() {
        return planConfig.getPlanName();
    }

    public String getVersion() {
        return planConfig.getVersion();
    }

    public Long getServiceId() {
        return service.getStoreServiceId();
    }

    public int getStorePlanID() {
        return planConfig.getStorePlanId();
    }

    public PlanConfig getPlanConfig() {
        return planConfig;
    }

    protected abstract PlanConfigHolder getPlanConfigHolder();
}
