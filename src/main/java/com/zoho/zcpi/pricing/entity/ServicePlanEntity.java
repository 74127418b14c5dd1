/*
 * Abstract base for one service plan. Subclasses fill in the plan number, store plan id, service
 * and PlanMediator, and supply the limit, feature, add-on and metadata lookups. getFeatureAddOnMap
 * joins the global feature-to-add-on mapping from ZCPricingConfig with this plan's own add-on map.
 */
package com.zoho.zcpi.pricing.entity;

import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.processor.PlanMediator;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServicePlanEntity {
    protected PlanMediator pm = null;
    protected int planNo = 0;
    protected long planid = 0;
    protected PricingConstants.Service service;

    public long getPlanId() {
        return this.planid;
    }

    public int getPlanNo() {
        return this.planNo;
    }

    /**
     * This is a no-op while pm is still null, for example before a subclass has filled in its
     * mediator.
     */
    public void addCriteriaValue(String field, int key, Long value) {
        if (pm != null) {
            pm.addCriteriaFieldValue(field, key, value);
        }
    }

    abstract public LimitDetails getLimitDetails(PlanLimit limitEnu);

    abstract public Map<Integer, FeatureDetails> getFeatureMap() throws Exception;

    abstract public PlanConfig getPlanConfig();

    abstract public Map<Integer, AddOnConfig> getAddOnMap();

    abstract public String getPlanName();

    abstract public String getVersion();

    abstract public int getStorePlanID();

    abstract public Long getServiceId();

    /**
     * For each feature in the global mapping, this keeps the add-on keys that also appear in this
     * plan's add-on map. When several match, the last one in list order wins because put
     * overwrites. For example, feature 5 mapped to [10, 11] with the plan holding both gives 5 ->
     * 11. Features with no matching add-on are left out.
     */
    public Map<Integer, Integer> getFeatureAddOnMap() {
        Map<Integer, AddOnConfig> addOnMap = getAddOnMap();
        Map<Integer, Integer> finalMap = new HashMap();
        for (int featureid : ZCPricingConfig.getInstance().getFeatureVsAddonMap().keySet()) {
            List<Integer> addOnKeys = ZCPricingConfig.getInstance().getFeatureVsAddonMap().get(featureid);
            for (int addOnKey : addOnKeys) {
                if (addOnMap.containsKey(addOnKey)) {
                    finalMap.put(featureid, addOnKey);
                }
            }
        }
        return finalMap;
    }

    public PricingConstants.Service getService() {
        return this.service;
    }
}
