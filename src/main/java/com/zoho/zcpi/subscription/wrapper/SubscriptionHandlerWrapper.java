/*
 * Gives default implementations of the handler's plan, add-on and trial operations. The current
 * service comes from ServiceHandler, and plan configuration comes from ZCPricingConfig or
 * PricingConfig. setTrial turns trial plan JSON into a transaction object, then calls populateToDB
 * and then postSubscription. populateToDB merges non-store add-ons into the transaction when its
 * mode resets limits, then hands off to the subclass populate. Subclasses supply populate,
 * getOtherAddOnMap and the remaining abstract handler methods.
 */
package com.zoho.zcpi.subscription.wrapper;

import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.CommonPlanEntityImpl;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.pricing.util.PricingConfig;
import com.zoho.zcpi.service.wrapper.ServiceHandler;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class SubscriptionHandlerWrapper extends SubscriptionHandler {

	@Override
	public ServicePlanEntity getServicePlanEntity(long planno) throws Exception {
		
		PricingConstants.Service serv = ServiceHandler.getInstance().getService();
		return new CommonPlanEntityImpl(serv, planno);
	}
	
	@Override
	public ServicePlanEntity getServiceFreePlanEntity() throws Exception {
		
		PricingConstants.Service serv = ServiceHandler.getInstance().getService();
		PlanConfigHolder pch = ZCPricingConfig.getInstance().getPlanConfigHolder(serv);
		// Returns null when the service has no plan configuration holder or no default free plan.
		if(pch != null && pch.getDefaultFree() != null)	{							
			return new CommonPlanEntityImpl(serv, pch.getDefaultFree().getPlanNo(),false);
		}
		return null;
	}

	@Override
	public AddOnConfig getAddOnConfig(Long addOnId) {

		PricingConstants.Service serv = ServiceHandler.getInstance().getService();
		// Returns null when the id is not in the service's add-on map.
		return ZCPricingConfig.getInstance().getPlanConfigHolder(serv).getAddonMap().get(addOnId);
	}

	@Override
	public Long getAddOnValue(AddOnConfig addonConfig, String addonCount) {

		// addonConfig is not used here. addonCount must be a decimal integer string, so "25" gives
		// 25 and anything else throws NumberFormatException.
		return Long.valueOf(addonCount);
	}

	@Override
	public PricingConstants.SubscriptionMode getVerifiedMode(ServicePlanEntity spe, Map<Integer, Long> addonMap, PricingConstants.SubscriptionMode mode) throws Exception {
		
		// By default the requested mode is accepted unchanged.
		return mode;
	}
	
	@Override
	public boolean isTrialAccount() throws Exception {

		ZCTransObject zcTransObj = getZCTransObject();

		// A plan without a plan configuration counts as not a trial.
		return (zcTransObj.getServicePlanEntity().getPlanConfig() != null)
				&& zcTransObj.getServicePlanEntity().getPlanConfig().isTrialPlan();
	}

	@Override
	public void setTrial(String zid, JSONObject planDetails) throws Exception {
		// profileid, planid and expirydate are read as required keys. planid must be an integer,
		// and expirydate must be epoch milliseconds given as a number or numeric text.
		String profileId = String.valueOf(planDetails.get("profileid"));
		Integer storePlanId = planDetails.getInt("planid");
		String expirydate = String.valueOf(planDetails.get("expirydate"));
		String sourceNode = planDetails.has("source") ? String.valueOf(planDetails.get("source")) : "";

		// A request whose source is "storehandler" is ignored entirely, so nothing is built,
		// stored or posted.
		boolean fromStoreHandler = "storehandler".equals(sourceNode);

		if (!fromStoreHandler) {

			PlanConfigHolder planConfigHolder = ServiceHandler.getPlanConfigHolder();

			// The store plan id is mapped to the local plan config, and that config's plan number
			// selects the plan entity.
			PlanConfig planObj = planConfigHolder.getPlanConfigFromStore(storePlanId);

			ServicePlanEntity spe = ServiceHandler.getServiceEntity(ServiceHandler.getInstance().getService(),
					planObj.getPlanNo());

			// zid must be numeric, because it is parsed as a long.
			ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zid), spe);
			zcTransObj.setProfileId(profileId);
			zcTransObj.setMode(PricingConstants.SubscriptionMode.TRIAL_ENABLE);

			Timestamp nextPaymentDate = new Timestamp(Long.parseLong(expirydate));

			zcTransObj.setNextTransactionDate(nextPaymentDate);

			// Starts from PricingConfig's full add-on map, and store add-on entries found below
			// overwrite values under their keys.
			Map<Integer, Long> addOnMap =  PricingConfig.getFullAddOnMap();							
			
			JSONArray addOnArray = planDetails.has("addons") ? planDetails.getJSONArray("addons") : null;
			
			// Add-ons are applied only when the plan is a bundle service and the addons array is
			// non-empty. Otherwise no add-on object is set on the transaction.
			if (addOnArray != null && addOnArray.length() > 0 && planObj.isBundleService()) {
				
				Map<Long, AddOnConfig> planAddOns = PricingConfig.getAddonMapForPlan(spe.getPlanNo());
				
				for (int i = 0; i < addOnArray.length(); i++) {

					JSONObject addOnObj = addOnArray.getJSONObject(i);
					Long addonId = Long.parseLong(addOnObj.get("id").toString());

					// Ids not configured for this plan are skipped. For example, the entry
					// {"id":"12","total":5} stores 5 under that add-on's key when id 12 is in the
					// plan's map.
					if (planAddOns.containsKey(addonId)) {

						AddOnConfig addOnDetails = planAddOns.get(addonId);

						long value = addOnObj.getLong("total");

						addOnMap.put(addOnDetails.getKey(), value);
					}
				}
				
				final AddOnObject addOnObj = new AddOnObject();
				addOnObj.addAddonMap(PricingConstants.AddOnType.STORE, addOnMap);
				zcTransObj.setAddonObject(addOnObj);
			}

			// Runs before postSubscription, so an exception here stops the post.
			populateToDB(zcTransObj);

			postSubscription(zcTransObj);
		}
	}

	
	@Override
	public Long addUserToService(long zuid) throws Exception {
		return null;
	}
	
	@Override
	public void populateToDB(ZCTransObject transObj) throws Exception {
		
		// Only modes that reset limits merge the other add-on types, and the transaction must
		// already carry an add-on object.
		if(transObj.getMode().isResetLimit())
		{
			AddOnObject aob = transObj.getAddonObject();
			Map<Integer,Map<Integer, Long>> otherAddOnMap = getOtherAddOnMap(); 
			for(int addOnType : otherAddOnMap.keySet())
			{
				PricingConstants.AddOnType addOnTypeEnu = PricingConstants.AddOnType.fromKey(addOnType);
				
				// Store-type entries from getOtherAddOnMap are skipped, and only the other types
				// are merged.
				if(addOnTypeEnu != PricingConstants.AddOnType.STORE)
				{
					Map<Integer,Long> addOnMap = otherAddOnMap.get(addOnType);
					for(Map.Entry<Integer, Long> entry : addOnMap.entrySet())
					{
						int addOnKey = entry.getKey();
						// When no service add-on has this key, getAddOn returns null and that null
						// is passed on to addAddonEntity.
						PlanAddOn addOnEnu = getAddOn(addOnKey);
						aob.addAddonEntity(addOnTypeEnu, addOnEnu, entry.getValue());
					}
				}
			}
		}
		populate(transObj);
	}
	
	/**
	 * Searches the service's add-ons in order, and the first add-on whose key matches is returned.
	 */
	private PlanAddOn getAddOn(int key) {
		
		for(PlanAddOn addon : ServiceHandler.getInstance().getAddOn())
		{
			if(addon.getKey() == key)
			{
				return addon;
			}
		}
		return null;
		
	}

	public abstract void populate(ZCTransObject transObj) throws Exception;
	
	public abstract Map<Integer, Map<Integer, Long>> getOtherAddOnMap();

}
