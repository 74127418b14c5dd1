/*
 * Holds the feature, limit, add-on and per-service plan holder tables used by pricing lookups, as
 * one static instance built when the class loads. The static block has the service handler build
 * the instance and then freezes every collection. Subclasses must fill the tables during
 * construction, because afterwards any write through these fields throws
 * UnsupportedOperationException.
 */
package com.zoho.zcpi.service.wrapper;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the Global pricing config of the zcpi.
 * 
 * 
 */
public abstract class ZCPricingConfig {
    
    private static final Logger LOGGER = Logger.getLogger(ZCPricingConfig.class.getName());
    
    protected List<Integer> planBasedFeatureList = new ArrayList<>();

    protected Map<Integer, List<Integer>> featureVsAddOnMap = new HashMap<>();

    protected Map<Integer, Integer> limitVsAddOnMap = new HashMap<>();

    protected List<Integer> limitList = new ArrayList<>();
    
    protected List<Integer> ignorePlanList = new ArrayList<>();
    
    protected Map<Integer, PlanConfigHolder> planConfigHolderMap = new HashMap<>();
    
    public static ZCPricingConfig pricingConfig;
    
    static {
        try {
            // A failure here is only logged. getInstance then returns null, or an instance that is
            // only partly frozen.
            pricingConfig = ServiceHandler.getInstance().getZCPricingConfig();
            pricingConfig.unmodifiableObject();
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "EXCEPTION IN PARSING PRICING META : ", ex);
        }
    }
    
    public static ZCPricingConfig getInstance() {
        return pricingConfig;
    }
    
    public void unmodifiableObject() {
        planBasedFeatureList = Collections.unmodifiableList(planBasedFeatureList);
        featureVsAddOnMap = Collections.unmodifiableMap(featureVsAddOnMap);
        limitList = Collections.unmodifiableList(limitList);
        limitVsAddOnMap = Collections.unmodifiableMap(limitVsAddOnMap);
        ignorePlanList = Collections.unmodifiableList(ignorePlanList);
        // After this, addPlanConfigHolder can no longer add holders, so all holders must be
        // registered before this call.
        planConfigHolderMap = Collections.unmodifiableMap(planConfigHolderMap);
        LOGGER.log(Level.SEVERE, "ZCPRICINGCONFIGIMPL - UNMODIFIABLEOBJECT");
    }
    
    public List<Integer> getIgnorePlanList() {
        return ignorePlanList;
    }
    
    public List<Integer> getFeatureList() {
        return planBasedFeatureList;
    }
    
    public List<Integer> getLimitList() {
        return limitList;
    }
    
    public void addPlanConfigHolder(PlanConfigHolder planHolder) {
        // Freezes the holder before storing it under its service id. A second holder with the same
        // id replaces the first.
        planHolder.unmodifiableObject();
        planConfigHolderMap.put(planHolder.getService().getId(), planHolder);
    }
    
    public PlanConfigHolder getPlanConfigHolder(PricingConstants.Service service) {
        return planConfigHolderMap.get(service.getId());
    }
    
    public Map<Integer, PlanConfigHolder> getAllPlanConfigHolder() {
        return planConfigHolderMap;
    }

    public Map<Integer, List<Integer>> getFeatureVsAddonMap() {
        return featureVsAddOnMap;
    }

    public Map<Integer, Integer> getLimitVsAddonMap() {
        return limitVsAddOnMap;
    }

    public int getAddonKeyFromLimitId(int limitId) {
        // A limit with no linked add-on gives 0 instead of null.
        return limitVsAddOnMap.containsKey(limitId) ? limitVsAddOnMap.get(limitId) : 0;
    }
}
