/*
 * Computes the effective limits and feature flags for a service plan entity from its plan
 * configuration, pay period and add-ons. The constructor resolves the plan config and records, as
 * "addon" criteria values on the entity, each store add-on that the plan criteria names. It then
 * fixes the base limit count. getFullMaxLimit works in three passes: it seeds each bucketed limit
 * with 0, precomputes limits that others are based on, then derives each limit from plan value,
 * store add-on, custom criteria, other add-on and free limit, and hands the result to
 * ServiceHandler. setFreeLimit must come before getFullMaxLimit for free limits to count.
 */
package com.zoho.zcpi.pricing.processor;

import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants;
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

/**
 * Used to get available plan limits for an account.
 */
public class PlanEntityGenerator {

	/**
	 * Set only in the constructor; stays 0 when the plan has no base limit.
	 */
	private long baseLimitCount;
	private int planNo;
	private PlanConfig planConfig;
	private PricingConstants.PlanPeriod planPeriod;
	private AddOnObject addOnObj = null;
	/**
	 * Keyed by limit id; null until setFreeLimit is called.
	 */
	private Map<Integer, Long> freeLimitMap = null;
	private ServicePlanEntity spe;
	/**
	 * Add-on configs of the entity keyed by add-on key; a store add-on counts only if its key is
	 * here.
	 */
	private Map<Integer, AddOnConfig> addonConfMap;
	public static final long ONE_MB = 1024 * 1024;

	public PlanEntityGenerator(ServicePlanEntity spEntity, PricingConstants.PlanPeriod planPeriod, AddOnObject addOnObj) {
		this.spe = spEntity;
		this.planNo = spe.getPlanNo();
		this.planConfig = ServiceHandler.getPlanConfigHolder().getPlanConfig(planNo);
		// Defaults let later code read the period and add-ons without null checks.
		this.planPeriod = planPeriod != null ? planPeriod : PricingConstants.PlanPeriod.MONTHLY_PAYMENT;
		this.addOnObj = addOnObj != null ? addOnObj : new AddOnObject();
		addonConfMap = spe.getAddOnMap();
		if (planConfig != null && planConfig.getCriteria() != null) {
			PricingCriteria pc = planConfig.getCriteria();
			// Only keys of the "addon" field are used: component "3,-ge,2" on that field gives key
			// 3.
			List<Integer> addonList = pc.getCriteriaFieldMap().get("addon");
			if (addonList != null && addonList.size() > 0) {
				for (int addonKey : addonList) {
					PlanAddOn addOn = ServiceHandler.getInstance().getAddOn(addonKey);
					// An add-on is recorded only when it is known, configured for the entity and
					// present among store add-ons.
					if (addOn != null && addonConfMap.containsKey(addonKey)) {
						if (this.addOnObj.isAddOnPresent(PricingConstants.AddOnType.STORE, addOn)) {
							spe.addCriteriaValue("addon", addonKey,
									this.addOnObj.getAddOnValue(PricingConstants.AddOnType.STORE, addOn));
						}
					}
				}
			}
		}
		// Must run last, since it reads addonConfMap and addOnObj set above.
		fillBaseLimitCount();
	}

	/**
	 * Returns null, not 0, when the add-on is null, unconfigured or absent, so the caller can tell
	 * "no add-on" from a zero value.
	 */
	private Long getAddOnValue(PlanAddOn addon) {
		Long addonValue = null;
		if (addon != null) {
			if (addonConfMap.containsKey(addon.getKey())) {
				if (addOnObj.isAddOnPresent(PricingConstants.AddOnType.STORE, addon)) {
					addonValue = addOnObj.getAddOnValue(PricingConstants.AddOnType.STORE, addon);
				}
			}
		}
		return addonValue;
	}

	public void setFreeLimit(Map<Integer, Long> freeLimitMap) {
		this.freeLimitMap = freeLimitMap;
	}

	public long getBaseLimitCount() {
		return baseLimitCount;
	}

	private PlanLimit getPlanBaseLimit() {
		PlanLimit limit = null;
		if (planConfig != null) {
			// A base limit id of 0 or less means no base limit.
			if (planConfig.getBaseLimit() > 0) {
				limit = ServiceHandler.getInstance().getLimitFromId(planConfig.getBaseLimit());
			}
		}
		return limit;
	}

	private void fillBaseLimitCount() {
		PlanLimit limit = getPlanBaseLimit();
		if (limit != null) {
			LimitDetails limitDetails = spe.getLimitDetails(limit);
			baseLimitCount = limitDetails.getMaxCount();
			int addOnKey = ZCPricingConfig.getInstance().getAddonKeyFromLimitId(limit.getLimitId());
			PlanAddOn addOn = ServiceHandler.getInstance().getAddOn(addOnKey);
			Long addOnValue = getAddOnValue(addOn);
			if (addOnValue != null) {
				// Example: max count 10 with add-on 5 gives 15; with skipMinCount the add-on alone
				// gives 5.
				baseLimitCount = limitDetails.skipMinCount() ? addOnValue : baseLimitCount + addOnValue;
			}
		}
	}

	/**
	 * The account bucket holds account limits. The production and stage buckets hold
	 * stage-and-production limits, with the full value and a reduced plan value. Other bucket
	 * types are left out. Every listed limit starts at 0, so
	 * limits without details still appear.
	 */
	public Map<Integer, Map<Integer, Long>> getFullMaxLimit() {
		Map<Integer, Map<Integer, Long>> fullMap = new HashMap<Integer, Map<Integer, Long>>();
		List<Integer> fullLimitList = ZCPricingConfig.getInstance().getLimitList();
		fullMap.put(PricingConstants.ACCOUNT_LIMIT, new HashMap<Integer, Long>());
		fullMap.put(PricingConstants.STAGE_LIMIT, new HashMap<Integer, Long>());
		fullMap.put(PricingConstants.PRODUCTION_LIMIT, new HashMap<Integer, Long>());
		for (Integer limit : fullLimitList) {
			PlanLimit limitObj = ServiceHandler.getInstance().getLimitFromId(limit);
			// Every listed limit id must resolve to a PlanLimit, since the result is used
			// unchecked.
			int bucketType = limitObj.getBucketType();
			switch (bucketType) {
			case PricingConstants.ACCOUNT_LIMIT:
				fullMap.get(PricingConstants.ACCOUNT_LIMIT).put(limitObj.getLimitKey(), 0L);
				break;
			case PricingConstants.STAGE_PRODUCTION_LIMIT:
				fullMap.get(PricingConstants.PRODUCTION_LIMIT).put(limitObj.getLimitKey(), 0L);
				fullMap.get(PricingConstants.STAGE_LIMIT).put(limitObj.getLimitKey(), 0L);
				break;
			default:
				break;
			}
		}
		// Keyed by limit key; for each limit another limit is based on, holds its plan value and
		// its plan-plus-store-add-on value.
		Map<Integer, LimitStorage> basedOnMap = new HashMap<Integer, LimitStorage>();
		for (Integer limit : fullLimitList) {
			PlanLimit limitEnu = ServiceHandler.getInstance().getLimitFromId(limit);
			LimitDetails limitObj = spe.getLimitDetails(limitEnu);
			if (limitObj != null) {
				if (limitObj.getBasedOnLimit() != null && limitObj.getBasedOncount() > 0) {
					PlanLimit basedOnLimit = limitObj.getBasedOnLimit();
					if (!basedOnMap.containsKey(basedOnLimit.getLimitKey())) {
						LimitDetails basedOnlimitObj = spe.getLimitDetails(basedOnLimit);
						// An empty map is passed, so a base limit that is itself based on another
						// throws "Limit Calculation Issue"; only one level of basing works.
						long planMaxLimit = getMaxPlanLimitValue(basedOnlimitObj, new HashMap<Integer, LimitStorage>());
						long planAndAddOnValue = includeStoreAddonLimit(basedOnlimitObj, planMaxLimit);
						LimitStorage ls = new LimitStorage(planMaxLimit, planAndAddOnValue);
						basedOnMap.put(basedOnLimit.getLimitKey(), ls);
					}
				}
			}
		}
		for (Integer limit : fullLimitList) {
			PlanLimit limitEnu = ServiceHandler.getInstance().getLimitFromId(limit);
			int bucketType = limitEnu.getBucketType();
			LimitDetails limitObj = spe.getLimitDetails(limitEnu);
			long planMaxLimit = 0;
			long fullLimitValue = 0;
			long planAndAddOnValue = 0;
			if (limitObj != null) {
				// Base limits reuse the stored values instead of recomputing them.
				if (basedOnMap.containsKey(limitEnu.getLimitKey())) {
					LimitStorage ls = basedOnMap.get(limitEnu.getLimitKey());
					planMaxLimit = ls.getPlanValue();
					planAndAddOnValue = ls.getFullValue();
				} else {
					planMaxLimit = getMaxPlanLimitValue(limitObj, basedOnMap);
					planAndAddOnValue = includeStoreAddonLimit(limitObj, planMaxLimit);
				}
				// Taken before the 20% cut, so production gets the full value and stage only the
				// reduced plan value.
				fullLimitValue = includingOtherLimits(limitObj, planAndAddOnValue, basedOnMap);
				// The stage bucket gets 20% of a positive plan value, truncated: 1000 gives 200,
				// 4 gives 0. Zero and negative values pass through unchanged.
				if (planMaxLimit > 0) {
					planMaxLimit = (long) (planMaxLimit * 0.20);
				}
			}
			// Limits without details overwrite their seed with 0.
			switch (bucketType) {
			case PricingConstants.ACCOUNT_LIMIT:
				fullMap.get(PricingConstants.ACCOUNT_LIMIT).put(limitEnu.getLimitKey(), fullLimitValue);
				break;
			case PricingConstants.STAGE_PRODUCTION_LIMIT:
				fullMap.get(PricingConstants.PRODUCTION_LIMIT).put(limitEnu.getLimitKey(), fullLimitValue);
				fullMap.get(PricingConstants.STAGE_LIMIT).put(limitEnu.getLimitKey(), planMaxLimit);
				break;
			default:
				break;
			}
		}
		// The same map handed to updateLimit is returned to the caller.
		ServiceHandler.getInstance().updateLimit(spe, fullMap);
		return fullMap;
	}

	/**
	 * Starts at the min count; when based on another limit, multiplies the base's full value by
	 * basedOncount, then applies at most one of: moreThan override, min clamp, max clamp (max 0
	 * means none). Example: base 4, count 3, min 5, max 10 gives 12, clamped to 10; base 2 gives
	 * 6; with moreThan 3 and moreThanValue 50, base 4 gives 50. A base value of 0 or less, or the
	 * skip flag, yields basedOncount alone.
	 */
	private long getMaxPlanLimitValue(LimitDetails limitObj, Map<Integer, LimitStorage> basedOnMap) {
		Long limitValue = limitObj.getMincount();
		if (limitObj.getBasedOncount() > 0) {
			PlanLimit basedOnLimit = limitObj.getBasedOnLimit();
			long baseOnValue = 0;
			// The base must already be in basedOnMap.
			if (!basedOnMap.containsKey(basedOnLimit.getLimitKey())) {
				throw new RuntimeException("Limit Calculation Issue");
			} else {
				baseOnValue = basedOnMap.get(basedOnLimit.getLimitKey()).getFullValue();
			}
			if (baseOnValue <= 0 || limitObj.isSkipBaseOnCalculation()) {
				limitValue = limitObj.getBasedOncount();
			} else {
				limitValue = baseOnValue * limitObj.getBasedOncount();
				if (limitObj.getMoreThan() > 0 && baseOnValue >= limitObj.getMoreThan()) {
					limitValue = (long) limitObj.getMoreThanValue();
				} else if (limitValue < limitObj.getMincount()) {
					limitValue = limitObj.getMincount();
				} else if (limitObj.getMaxCount() != 0 && limitValue > limitObj.getMaxCount()) {
					limitValue = limitObj.getMaxCount();
				}
			}
		}
		return limitValue;
	}

	/**
	 * Adds the store add-on linked to this limit; an add-on key of 0 or less means none is linked.
	 * Example: plan 100 with add-on 50 gives 150, or 50 with skipMinCount.
	 */
	private long includeStoreAddonLimit(LimitDetails limitObj, long planValue) {
		int limitId = limitObj.getLimit().getLimitId();
		int addOnKey = ZCPricingConfig.getInstance().getAddonKeyFromLimitId(limitId);
		if (addOnKey > 0) {
			AddOnConfig addonConf = addonConfMap.get(addOnKey);
			long addonValue = 0;
			if (addonConf != null) {
				PlanAddOn addonEnu = addonConf.getAddOnEnum();
				// An add-on not configured for the entity leaves the addon value at 0, so the plan
				// value is unchanged.
				addonValue = addOnObj.getAddOnValue(PricingConstants.AddOnType.STORE, addonEnu);
			}
			// for precaution -1 for both values not allowed
			if (addonValue > 0 && planValue >= 0) {
				planValue = limitObj.skipMinCount() ? addonValue : planValue + addonValue;
			}
		}
		return planValue;
	}

	/**
	 * Adds, in this order: a satisfied custom criteria's positive value, the other add-on value,
	 * and a positive free limit. If either the plan value or the other add-on value is -1, the
	 * running value becomes -1 before the free limit step, which leaves -1 as it is.
	 */
	private long includingOtherLimits(LimitDetails limitObj, long planValue, Map<Integer, LimitStorage> basedOnMap) {
		if (limitObj.getCriteria() != null) {
			PricingCriteria pc = limitObj.getCriteria();
			if (pc.isCustomCriteria()) {
				// Checked against the limit details with no feature, using the store add-on map.
				if (ServiceHandler.getInstance().isCriteriaSatisfied(planConfig, planPeriod, limitObj, null,
						addOnObj.getAddonMap(PricingConstants.AddOnType.STORE))) {
					if (pc.getValue() > 0) {
						planValue += pc.getValue();
					}
				}
			}
		}
		int limitId = limitObj.getLimit().getLimitId();
		int addOnKey = ZCPricingConfig.getInstance().getAddonKeyFromLimitId(limitId);
		// for precaution -1 for both values not allowed
		if (addOnKey > 0) {
			PlanAddOn addonEnu = ServiceHandler.getInstance().getAddOn(addOnKey);
			// Other add-ons are read apart from store add-ons. Example: plan 100 and other 20 give
			// 120; other 0 leaves 100; other -1 gives -1.
			long addonValue = addOnObj.getOtherAddonValue(addonEnu);
			if (addonValue > 0 && planValue >= 0) {
				planValue += addonValue;
			} else if (addonValue == -1 || planValue == -1) {
				planValue = -1;
			}
		}
		// Free limits are keyed by limit id and apply only when positive, to a value that is not
		// unlimited (-1).
		if (freeLimitMap != null && freeLimitMap.containsKey(limitObj.getLimit().getLimitId())) {
			long freeLimit = freeLimitMap.get(limitObj.getLimit().getLimitId());
			if (freeLimit > 0 && planValue >= 0) {
				planValue += freeLimit;
			}
		}
		return planValue;
	}

	/**
	 * Every configured feature gets 0 or 1. The usage mode from feature details is kept unless it
	 * is 0; a 0 becomes 1 when the linked store add-on has a positive value, or when a satisfied
	 * custom criteria has a positive value.
	 */
	public Map<Integer, Integer> getFeatures() throws Exception {
		Map<Integer, FeatureDetails> featureMapDetails = spe.getFeatureMap();
		Map<Integer, Integer> featureAddOnMap = spe.getFeatureAddOnMap();
		Map<Integer, Integer> featureMap = new HashMap<Integer, Integer>();
		for (int featureId : ZCPricingConfig.getInstance().getFeatureList()) {
			FeatureDetails fd = featureMapDetails.get(featureId);
			// Features with no details start at 0.
			int usageMode = fd != null ? fd.getUsageMode() : 0;
			if (usageMode == 0 && featureAddOnMap.containsKey(featureId)) {
				int addOnKey = featureAddOnMap.get(featureId);
				PlanAddOn addonEnu = ServiceHandler.getInstance().getAddOn(addOnKey);
				if (addonEnu != null) {
					if (addOnObj.isAddOnPresent(PricingConstants.AddOnType.STORE, addonEnu)) {
						long featureaddon = addOnObj.getAddOnValue(PricingConstants.AddOnType.STORE, addonEnu);
						// A present add-on with value 0 or less leaves the feature off.
						usageMode = featureaddon > 0 ? 1 : 0;
					}
				}
			}
			if (usageMode == 0 && fd != null && fd.getCriteria() != null) {
				PricingCriteria pc = fd.getCriteria();
				if (pc.isCustomCriteria()) {
					if (ServiceHandler.getInstance().isCriteriaSatisfied(planConfig, planPeriod, null, fd,
							addOnObj.getAddonMap(PricingConstants.AddOnType.STORE))) {
						if (pc.getValue() > 0) {
							usageMode = 1;
						}
					}
				}
			}
			featureMap.put(featureId, usageMode);
		}

		return featureMap;
	}

	/**
	 * Plan value is before the store add-on, full value after; getMaxPlanLimitValue bases its
	 * product on the full value.
	 */
	class LimitStorage {
		long planValue;
		long fullValue;

		LimitStorage(long planValue, long fullValue) {
			this.planValue = planValue;
			this.fullValue = fullValue;
		}

		public long getPlanValue() {
			return planValue;
		}

		public long getFullValue() {
			return fullValue;
		}
	}

}
