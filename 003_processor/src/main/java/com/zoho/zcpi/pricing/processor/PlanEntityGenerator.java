/*
 * Works out the limit and feature values of one service plan entity by combining its plan
 * configuration, store add-ons, other add-ons, custom criteria and free limits. The constructor
 * fills in defaults, copies store add-on values into the entity's "addon" criteria and works out
 * the base limit count. getFullMaxLimit goes through the configured limit list three times: it
 * seeds the maps by bucket type, precomputes the limits that other limits are based on, then
 * computes each limit's full and staged value and passes the result to ServiceHandler.updateLimit.
 * getFeatures turns each configured feature into a usage mode of 0 or 1. setFreeLimit must be
 * called before getFullMaxLimit for free limits to be counted.
 */
package com.zoho.zcpi.pricing.processor;

import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.constants.PricingConstants.PlanPeriod;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PricingCriteria;
import com.zoho.zcpi.service.wrapper.ServiceHandler;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanEntityGenerator {

    /**
     * Set once by the constructor through fillBaseLimitCount and stays 0 when the plan has no base
     * limit.
     */
    private long baseLimitCount;
    private int planNo;
    private PlanConfig planConfig;
    private PlanPeriod planPeriod;
    private AddOnObject addOnObj = null;
    /**
     * Stays null until setFreeLimit is called, and then includingOtherLimits adds no free limits.
     */
    private Map<Integer,Long> freeLimitMap = null ;
    private ServicePlanEntity spe;
    private Map<Integer, AddOnConfig> addonConfMap ;
    /**
     * Percentage applied to the plan value of bucket-type 3 limits, taken from the plan config or
     * 20 when there is none.
     */
    private int stageLimit ;
    public static final long ONE_MB = 1024*1024l ;
   
    
    public PlanEntityGenerator(ServicePlanEntity spEntity, PlanPeriod planPeriod, AddOnObject addOnObj) {
        super();
        this.spe = spEntity;
        this.planNo = spe.getPlanNo();
        this.planConfig = ServiceHandler.getPlanConfigHolder().getPlanConfig(planNo);
        this.planPeriod = (planPeriod!=null)? planPeriod : PlanPeriod.MONTHLY_PAYMENT;
        this.addOnObj = (addOnObj!= null)? addOnObj : new AddOnObject();
        // Without a plan config the stage limit is 20, no criteria values are added and the base
        // limit count stays 0.
        this.stageLimit = (planConfig!=null)? planConfig.getStageLimit() : 20;
        this.addonConfMap = spe.getAddOnMap() ;
        
    	//Read the planconfig and add criteria value from the addon where criteria is addon
    	
    	if(planConfig!=null && planConfig.getCriteria()!=null) {
    		PricingCriteria pc = planConfig.getCriteria();
    		// The criteria field map's "addon" entry is read as a list of add-on keys; each key
    		// becomes a criteria value only if the add-on is configured on this plan and present
    		// in the store add-ons.
    		List<Integer> addonList = (List<Integer>) pc.getCriteriaFieldMap().get("addon");
    		if(addonList!=null && addonList.size() > 0 ) {
    			for(int addonKey : addonList ) {
    				PlanAddOn addOn = ServiceHandler.getInstance().getAddOn(addonKey);
    				if(addOn!=null &&  addonConfMap.containsKey(addonKey)) {
    					if(this.addOnObj.isAddOnPresent(AddOnType.STORE, addOn))
    						spe.addCriteriaValue("addon", addonKey, this.addOnObj.getAddOnValue(AddOnType.STORE, addOn));
    				}
    			}
    		}
    	}

        // Runs last because it reads addonConfMap and addOnObj, which are set above.
        fillBaseLimitCount();
    }

    /**
     * Returns null rather than 0 when the add-on is not configured on the plan or not present in
     * the store, so fillBaseLimitCount can tell absence apart from a value.
     */
    private Long getAddOnValue(PlanAddOn addon) {
    	Long addonValue = null ;
		if(addon!=null &&  addonConfMap.containsKey(addon.getKey())) {
			if(addOnObj.isAddOnPresent(AddOnType.STORE, addon))
				addonValue = addOnObj.getAddOnValue(AddOnType.STORE, addon);
		}
		return addonValue;
	}

	public void setFreeLimit(Map<Integer,Long> freeLimitMap) {
        this.freeLimitMap = freeLimitMap;
    }

    public long getBaseLimitCount() {
        return baseLimitCount;
    }

    private PlanLimit getPlanBaseLimit() {
        PlanLimit limit = null;
        if (planConfig != null && planConfig.getBaseLimit() > 0) {
        	limit = ServiceHandler.getInstance().getLimitFromId(planConfig.getBaseLimit());
        }
        return limit;
    }

    /**
     * Starts from the base limit's max count and folds in its store add-on; for example a max
     * count of 10 with a store add-on of 5 gives 15, or 5 when the limit skips its min count.
     */
    private void fillBaseLimitCount() {
        PlanLimit limit = getPlanBaseLimit();
        if (limit != null) {
            LimitDetails limitDetails = spe.getLimitDetails(limit);
            baseLimitCount = limitDetails.getMaxCount();
            int addOnKey = (ZCPricingConfig.getInstance()).getAddonKeyFromLimitId(limit.getLimitId());
            PlanAddOn addOn = ServiceHandler.getInstance().getAddOn(addOnKey);
            Long addOnValue = getAddOnValue(addOn);
            if (addOnValue != null) {
                baseLimitCount = limitDetails.skipMinCount() ? addOnValue : (baseLimitCount+addOnValue);
            }
           
        }
    }

    public Map<Integer, Map<Integer,Long>> getFullMaxLimit() {
        
        Map<Integer, Map<Integer,Long>> fullMap = new HashMap<Integer, Map<Integer,Long>>();
        
        List<Integer> fullLimitList = ZCPricingConfig.getInstance().getLimitList();

        // All three maps are created up front so that callers get keys 0, 1 and 2 even when no
        // limit has that bucket type.
        fullMap.put(0, new HashMap<Integer, Long>());
        fullMap.put(1, new HashMap<Integer, Long>());
        fullMap.put(2, new HashMap<Integer, Long>());

        // bucket type 0 goes to map 0; bucket type 3 goes to maps 1 (full value) and 2 (staged plan value)
        for (Integer limit : fullLimitList) {
            PlanLimit limitObj = ServiceHandler.getInstance().getLimitFromId(limit);
            int bucketType = limitObj.getBucketType();
            switch (bucketType) {
            case 0:
                fullMap.get(0).put(limitObj.getLimitId(),0l);
                break;
            case 3:
                fullMap.get(1).put(limitObj.getLimitId(),0l);
                fullMap.get(2).put(limitObj.getLimitId(),0l);
                break;
            }
        }
        
        // Keyed by the id of a limit that other limits depend on; holds that limit's plan-only
        // value and its plan-plus-store-add-on value.
        Map<Integer,LimitStorage> basedOnMap = new HashMap<Integer,LimitStorage>();
        for (Integer limit : fullLimitList) {
            PlanLimit limitEnu = ServiceHandler.getInstance().getLimitFromId(limit);
            LimitDetails limitObj = spe.getLimitDetails(limitEnu);
            if(limitObj != null && limitObj.getBasedOnLimit()!= null && limitObj.getBasedOncount() > 0 ) {
            	PlanLimit basedOnLimit = limitObj.getBasedOnLimit();
            	if(! basedOnMap.containsKey(basedOnLimit.getLimitId())) {
            		LimitDetails basedOnlimitObj = spe.getLimitDetails(basedOnLimit);
            		// The based-on limit is computed with an empty map, so it must not depend on
            		// another limit itself: a basedOncount above 0 there would throw.
            		long planMaxLimit = getMaxPlanLimitValue(basedOnlimitObj, new HashMap<Integer,LimitStorage>());
        			long planAndAddOnValue = includeStoreAddonLimit(basedOnlimitObj, planMaxLimit);
        			LimitStorage ls = new LimitStorage(planMaxLimit, planAndAddOnValue);
        			basedOnMap.put(basedOnLimit.getLimitId(), ls);
            	}
            }
            
            
        }

        for (Integer limit : fullLimitList) {
            PlanLimit limitEnu = ServiceHandler.getInstance().getLimitFromId(limit);
            int bucketType = limitEnu.getBucketType();
            LimitDetails limitObj = spe.getLimitDetails(limitEnu);
            long planMaxLimit = 0;
            long fullLimitValue = 0 ;
            long planAndAddOnValue = 0 ;
            if(limitObj != null) {
            	
            	// Reusing the precomputed values keeps a based-on limit's own entry equal to the
            	// value its dependent limits were computed from.
            	if(basedOnMap.containsKey(limitEnu.getLimitId())) {
            		LimitStorage ls = basedOnMap.get(limitEnu.getLimitId());
            		planMaxLimit = ls.getPlanValue();
            		planAndAddOnValue = ls.getFullValue();
            	} else {
            		planMaxLimit = getMaxPlanLimitValue(limitObj,basedOnMap) ;
            		planAndAddOnValue = includeStoreAddonLimit(limitObj,planMaxLimit);
            	}
            	
            	//including other counts to full value after plan based calculation
    			fullLimitValue = includingOtherLimits(limitObj, planAndAddOnValue,basedOnMap);
                // Gives the staged value; for example a plan value of 50 at a stage limit of 20
                // gives 10, while 3 gives 0.6, which truncates to 0 and is raised to 1. A value of
                // 0 or -1 is left unscaled.
                if(planMaxLimit > 0){
                    float stageLimitPercent = (float) (stageLimit/100.0);
                    planMaxLimit = (long) (planMaxLimit*stageLimitPercent) ;
                    planMaxLimit = (planMaxLimit == 0)?1 : planMaxLimit ;
                }
            }
            switch (bucketType) {
                case 0:
                    fullMap.get(0).put(limitEnu.getLimitId(),fullLimitValue);
                    break;
                case 3:
                    fullMap.get(1).put(limitEnu.getLimitId(),fullLimitValue);
                    fullMap.get(2).put(limitEnu.getLimitId(),planMaxLimit);
                    break;
            }
        }
        
        // The computed maps are written to the service handler before they are returned.
        ServiceHandler.getInstance().updateLimit(spe,fullMap);
       
        return fullMap ;
        
    }
 
    
    /**
     * With no based-on count the min count is returned. Otherwise, for example, a based-on full
     * value of 4, a count of 2 and a base value of 1 give 9, which is then clamped to the min
     * count and to a nonzero max count. The more-than value replaces it once the based-on value
     * reaches the more-than threshold.
     */
    private long getMaxPlanLimitValue(LimitDetails limitObj,
			Map<Integer, LimitStorage> basedOnMap) {
		Long limitValue = (limitObj.getMincount());
		if(limitObj.getBasedOncount() > 0) {
			PlanLimit basedOnLimit = limitObj.getBasedOnLimit();
			long baseOnValue = 0 ;
			if(basedOnMap.containsKey(basedOnLimit.getLimitId()))
				baseOnValue = basedOnMap.get(basedOnLimit.getLimitId()).getFullValue() ;
			else {
				 // The based-on limit must already be in the map, which getFullMaxLimit's second
				 // pass ensures for dependent limits.
				 throw new RuntimeException("Limit Calculation Issue");
			}
			if(baseOnValue > 0 && ! limitObj.isSkipBaseOnCalculation()) {
				limitValue = baseOnValue * limitObj.getBasedOncount() ;
				limitValue = limitValue + limitObj.getBaseValue();
				if( limitObj.getMoreThan() > 0 && baseOnValue >= limitObj.getMoreThan()) 
					limitValue = (long) limitObj.getMoreThanValue() ;
				else
					if ( limitValue < limitObj.getMincount()){
						limitValue =  limitObj.getMincount();
					}else if (limitObj.getMaxCount() !=0 && limitValue  > limitObj.getMaxCount()){
						limitValue = limitObj.getMaxCount();
					}
			}else {
				// When the based-on value is 0 or the calculation is skipped, the based-on count
				// itself is used as the value.
				limitValue = limitObj.getBasedOncount();
			}
		}
		return limitValue ;
	}

	/**
	 * Treats -1 as unlimited. For example a plan value of 10 with a store add-on of 5 gives 15,
	 * while -1 stays -1 unless the limit skips its min count, in which case the add-on value 5
	 * replaces it.
	 */
	private long includeStoreAddonLimit(LimitDetails limitObj,long planValue) {
		int limitId = limitObj.getLimit().getLimitId() ;
		int addOnKey = ZCPricingConfig.getInstance().getAddonKeyFromLimitId(limitId);
        if(addOnKey > 0 ) {
        	AddOnConfig addonConf = addonConfMap.get(addOnKey);
        	long addonValue = 0 ;
        	if(addonConf!=null) {
        		PlanAddOn addonEnu= addonConf.getAddOnEnum() ;
        		addonValue = addOnObj.getAddOnValue(AddOnType.STORE, addonEnu) ;
        	}
        	// Other negative plan values are returned unchanged.
        	if( addonValue > 0 && (planValue >=0 || planValue == -1 )) {
        		if(limitObj.skipMinCount()) 
					planValue = addonValue ;
				else
					if(planValue != -1)
						planValue = planValue + addonValue ;
        	}
        }
        return planValue ;
	}

	/**
	 * Adds, in order, a satisfied custom criteria value, other add-ons and free limits to the
	 * plan-plus-store value, to give the full limit value.
	 */
	private long includingOtherLimits(LimitDetails limitObj,long planValue, Map<Integer, LimitStorage> basedOnMap) {
    	//evaluating custom criteria and adding the value
		if(limitObj.getCriteria()!=null) {
			PricingCriteria pc = limitObj.getCriteria();
			if(pc.isCustomCriteria()){
				if(ServiceHandler.getInstance().isCriteriaSatisfied(planConfig, planPeriod, limitObj, null, addOnObj.getAddonMap(AddOnType.STORE))){
					if(pc.getValue()>0) {
						planValue += pc.getValue(); 
					}
				}
			}
		}
		
		
		//including total addon value for the corresponding limit 
		int limitId = limitObj.getLimit().getLimitId();
		int addOnKey = ZCPricingConfig.getInstance().getAddonKeyFromLimitId(limitId);
		// For example 10 plus another add-on of 3 gives 13. When that add-on is -1, or it adds
		// nothing and the value is already -1, the result is -1 (unlimited).
		if(addOnKey > 0) {
			PlanAddOn addonEnu = ServiceHandler.getInstance().getAddOn(addOnKey);
			long addonValue = addOnObj.getOtherAddonValue(addonEnu);
			if(addonValue > 0) {
				if(planValue >= 0)
					planValue = planValue +  addonValue ;
				
			} else if(addonValue == -1 || planValue == -1) {
				planValue = -1 ;
			}
		}
		
		// Free limits are added last, after criteria and add-ons, and only when positive, to a
		// value that is not unlimited (-1).
		if(freeLimitMap !=null && freeLimitMap.containsKey(limitObj.getLimit().getLimitId())) {
			long freeLimit = freeLimitMap.get(limitObj.getLimit().getLimitId());
			if(freeLimit>0 && planValue >= 0)
				planValue += freeLimit;
		}
		
		return planValue ;
	}
	
	


	/**
	 * Features with no details start at usage mode 0. A store add-on with a positive value, or a
	 * satisfied custom criteria with a positive value, raises the mode to 1.
	 */
	public Map<Integer, Integer> getFeatures() throws Exception {
        Map<Integer, FeatureDetails> featureMapDetails = spe.getFeatureMap();
        Map<Integer, Integer> featureAddOnMap = spe.getFeatureAddOnMap();
        Map<Integer, Integer> featureMap = new HashMap<Integer, Integer>();
        for(int featureId : ZCPricingConfig.getInstance().getFeatureList()){
            FeatureDetails fd = featureMapDetails.get(featureId);
            int usageMode = (fd != null) ? fd.getUsageMode() : 0;
            // The add-on is checked only while the mode is still 0, so a feature already enabled
            // by the plan is never turned off.
            if(usageMode==0 && featureAddOnMap.containsKey(featureId)) {
                int addOnKey = featureAddOnMap.get(featureId);
                PlanAddOn addonEnu = ServiceHandler.getInstance().getAddOn(addOnKey);
                if(addonEnu != null) {
                	if(addOnObj.isAddOnPresent(AddOnType.STORE, addonEnu)) {
                		long featureaddon = addOnObj.getAddOnValue(AddOnType.STORE, addonEnu);
                		usageMode = (featureaddon > 0) ? 1 : 0;
                	}
                }
            }
            //get criteria
			if (usageMode == 0 && fd != null && fd.getCriteria() != null) {
				PricingCriteria pc = fd.getCriteria();
				if (pc.isCustomCriteria()) {
					if (ServiceHandler.getInstance().isCriteriaSatisfied(planConfig, planPeriod, null, fd,
							addOnObj.getAddonMap(AddOnType.STORE))) {
						if (pc.getValue() > 0) {
							usageMode = (pc.getValue() > 0) ? 1 : 0;
						}
					}
				}
			}
            featureMap.put(featureId,usageMode);
        }
        return featureMap;
    }
	
  
	/**
	 * Pairs a limit's plan-only value with its value after store add-ons, so dependent limits and
	 * the limit's own entry are computed from the same numbers.
	 */
	class LimitStorage  {
		
		LimitStorage(long planValue , long fullValue){
			this.planValue = planValue ;
			this.fullValue = fullValue ;
		}
		long planValue ;
		long fullValue ;
		public long getPlanValue() {
			return planValue;
		}
		public long getFullValue() {
			return fullValue;
		}
		
		
	}


}
