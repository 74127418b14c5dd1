/*
 * Resolves a plan's limit and feature details, swapping in a base plan when the plan names one or
 * when its criteria match supplied input values. Criteria inputs must be added through
 * addCriteriaFieldValue before the first getLimitDetails call, because the limit maps are filled
 * lazily once and then kept. Limits defined on the plan itself take precedence over those of the
 * resolved base plan. getFeatureMap resolves the plan again on each call.
 */
package com.zoho.zcpi.pricing.processor;

import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.pricing.meta.PricingCriteria;
import com.zoho.zcpi.service.wrapper.ServiceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gets the plan configuration for specific plan <code>planNo</code>.
 */
public class PlanMediator {

	private int planNo;

	/**
	 * Builds a new mediator each call; no state is shared between calls.
	 */
	public static PlanMediator getInstance(int planNo) {
		return new PlanMediator(planNo);
	}

	/**
	 * Field name mapped to left key mapped to input value, read by getOverriddenPlanConfig.
	 */
	private Map<String, Map<Integer, Long>> criteriaFieldMap = new HashMap<String, Map<Integer, Long>>();
	private Map<Integer, LimitDetails> overrideLimitMap;
	private Map<Integer, LimitDetails> planLimitMap;

	public PlanMediator(int planNo) {
		this.planNo = planNo;
	}

	/**
	 * A later value for the same field and key replaces the earlier one.
	 */
	public void addCriteriaFieldValue(String fieldName, int key, Long value) {
		if (!criteriaFieldMap.containsKey(fieldName)) {
			criteriaFieldMap.put(fieldName, new HashMap<Integer, Long>());
		}
		criteriaFieldMap.get(fieldName).put(key, value);
	}

	private PlanConfigHolder getPlanHolder() {
		return ServiceHandler.getPlanConfigHolder();
	}

	private void fillBasedOnPlanInfo() {
		PlanConfig planConfig = getPlanHolder().getPlanConfig(planNo);
		if (planConfig != null) {
			planLimitMap = planConfig.getLimits();
			if (planConfig.getBasedOnPlanNo() > 0 || planConfig.getCriteria() != null) {
				// The plan's own limits are copied here so getLimitDetails prefers them over the
				// base plan's.
				overrideLimitMap = new HashMap<Integer, LimitDetails>();
				for (int key : planLimitMap.keySet()) {
					LimitDetails limitD = planLimitMap.get(key);
					overrideLimitMap.put(key, limitD);
				}
				planLimitMap = getOverriddenPlanConfig(planConfig).getLimits();
			}
		}
	}

	private PlanConfig getOverriddenPlanConfig(PlanConfig planConfig) {
		if (planConfig != null) {
			int basePlanNo = planConfig.getBasedOnPlanNo();
			// Every component needs an input value, or this throws. Each matching component sets
			// the base plan to the criteria value. Example: value 12, component "5,-ge,3", input 4
			// for key 5 gives plan 12. With no match, basedOnPlanNo stays.
			if (planConfig.getCriteria() != null) {
				Iterator<PricingCriteria.CriteriaComponent> criteriaItr = planConfig.getCriteria().getCriteriaItr();
				while (criteriaItr.hasNext()) {
					PricingCriteria.CriteriaComponent cc = criteriaItr.next();
					if (!criteriaFieldMap.containsKey(cc.getField())) {
						throw new RuntimeException("Criteria input values are missing");
					}
					Long criteriaValue = criteriaFieldMap.get(cc.getField()).get(Integer.parseInt(cc.getLeftValue()));
					if (criteriaValue == null) {
						throw new RuntimeException("Criteria input values are missing");
					}
					if (cc.isCompare(criteriaValue)) {
						// The criteria value is read as a plan number through its text form.
						basePlanNo = Integer.parseInt(planConfig.getCriteria().getValue() + "");
					}
				}
			}
			if (basePlanNo > 0) {
				return getPlanHolder().getPlanConfig(basePlanNo);
			}
		}
		return planConfig;
	}

	/**
	 * Gets details of specified limit. For example, limit calculation logic,
	 * limit criteria etc.,
	 * 
	 * @param limit the limit to look up
	 * @return LimitDetails, or null when the plan has no configuration
	 * 
	 */
	public LimitDetails getLimitDetails(PlanLimit limit) {
		// Lazy fill; with no plan config the map stays null and the fill is tried again on each
		// call.
		if (planLimitMap == null) {
			fillBasedOnPlanInfo();
		}
		if (overrideLimitMap != null && overrideLimitMap.containsKey(limit.getLimitId())) {
			return overrideLimitMap.get(limit.getLimitId());
		}
		return planLimitMap != null ? planLimitMap.get(limit.getLimitId()) : null;
	}

	/**
	 * Gets feature map contains feature ID as key and details as value.
	 * 
	 * @return Map<Integer, FeatureDetails> Example, { 27 : FeatureDetails }
	 * @see com.zoho.zcpi.pricing.meta.FeatureDetails
	 */
	public Map<Integer, FeatureDetails> getFeatureMap() throws Exception {
		PlanConfig planConfig = getPlanHolder().getPlanConfig(planNo);
		// Goes through the same criteria resolution as limits, so missing inputs throw here too.
		return planConfig != null ? getOverriddenPlanConfig(planConfig).getFeatureMap() : null;
	}

	/**
	 * If set before the first lookup on a plan with a base or criteria, fillBasedOnPlanInfo
	 * replaces this map.
	 */
	public void setOverrideLimitMap(Map<Integer, LimitDetails> overrideLimitMap) {
		this.overrideLimitMap = overrideLimitMap;
	}

}
