/*
 * Base for a per-scope subscription handler. A caller sets the store service id and the scope,
 * then reads subscription and privilege data or pushes subscription changes. Subclasses do the
 * loading, persistence and plan lookups. setScope stores the scope id and then runs the subclass
 * init, so init sees the new zid and any service id set before it. getSubscriptionInfo and
 * getPrivilegeUsers each build a fresh info object and let the subclass fill it.
 */
package com.zoho.zcpi.subscription.wrapper;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.subscription.dto.SubscriptionInfo;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SubscriptionHandler {
	
	protected static Logger logger = Logger.getLogger(SubscriptionHandler.class.getName());
	
	/**
	 * Scope identifier set by setScope, and null until then.
	 */
	protected String zid;
	protected Long storeServiceId;

	/**
	 * Each call runs init again, so changing the scope reinitializes the handler. If init throws,
	 * zid has already been replaced.
	 */
	public void setScope(String zid) throws Exception {
		this.zid = zid;
		init();
	}

	public String getZid() {
		return zid;
	}

	public void setStoreServiceId(Long storeServiceId) {
		this.storeServiceId = storeServiceId;
	}

	public Long getStoreServiceId() {
		return storeServiceId;
	}

	/**
	 * Returns a new object on each call, which the subclass fills in place.
	 */
	public SubscriptionInfo getSubscriptionInfo() throws Exception {
		SubscriptionInfo subInfo = new SubscriptionInfo(zid);
		loadSubscriptionInfo(subInfo);
		return subInfo;
	}

	/**
	 * The info object carries no scope id, and only the privilege users that loadPrivilege records
	 * on it are returned.
	 */
	public JSONArray getPrivilegeUsers(long zuid) throws Exception {
		SubscriptionInfo subInfo = new SubscriptionInfo();
		loadPrivilege(zuid, subInfo);
		return subInfo.getPrivilegeUsers();
	}

	protected abstract void init() throws Exception;
	
	public abstract void loadSubscriptionInfo(SubscriptionInfo subInfo) throws Exception;
	
	public abstract void postSubscription(ZCTransObject transObj) throws Exception;
	
	public abstract AddOnConfig getAddOnConfig(Long addOnId);
	
	public abstract Long getAddOnValue(AddOnConfig addonConfig, String addonCount);
	
	public abstract PricingConstants.SubscriptionMode getVerifiedMode(ServicePlanEntity spe, Map<Integer, Long> addonMap, PricingConstants.SubscriptionMode mode) throws Exception;
	
	public abstract ZCTransObject getZCTransObject() throws Exception;
	
	public abstract void loadPrivilege(long zuid,SubscriptionInfo subInfo) throws Exception;

	public abstract Long addUserToService(long zuid) throws Exception;
	
	public abstract boolean isTrialAccount() throws Exception;
	
	public abstract ServicePlanEntity getServicePlanEntity(long planno) throws Exception;
	
	public abstract ServicePlanEntity getServiceFreePlanEntity() throws Exception;
	
	public abstract void setTrial(String zid, JSONObject planDetails) throws Exception;
	
	public abstract void populateToDB(ZCTransObject transObj) throws Exception;
}
