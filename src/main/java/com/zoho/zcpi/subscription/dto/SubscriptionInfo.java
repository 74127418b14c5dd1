/*
 * Holds one subscriber's plan, company, duration and add-on data, filled by separate setters and
 * read back through getters. Add-ons, admin ids and privilege users are gathered as JSON objects
 * or values in org.json arrays. loadStoreAddOn walks a plan's add-on configs and, for each config
 * with a positive count in a key-to-count map, appends an entry through addAddon.
 */
package com.zoho.zcpi.subscription.dto;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionInfo {

	public SubscriptionInfo() {
	}

	/**
	 * Starts as an empty string when the no-argument constructor is used; the one-argument
	 * constructor stores whatever it is given.
	 */
	String zId = "";
	int planNo;
	String planName;
	long storeId;
	long primaryZuid;

	public SubscriptionInfo(String zid) {
		zId = zid;
	}

	public String getZid() {
		return zId;
	}

	public void setPlanInfo(int planNo, String planName, long storeId) {
		this.planNo = planNo;
		this.planName = planName;
		this.storeId = storeId;
	}

	public String getPlanName() {
		return planName;
	}

	/**
	 * Returns the storeId passed to setPlanInfo, or 0 until that is called.
	 */
	public long getStorePlanId() {
		return storeId;
	}

	String companyName = "";
	long expiryDate;
	long orgCreatedTime;
	PricingConstants.PlanPeriod planDuration;

	public void setCompanyInfo(long primaryZuid, String companyName) {
		this.primaryZuid = primaryZuid;
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public long getPrimaryZuid() {
		return primaryZuid;
	}

	public void setPlanDuration(long orgCreatedTime, PricingConstants.PlanPeriod planDuration, long expiryDate) {
		this.orgCreatedTime = orgCreatedTime;
		this.planDuration = planDuration;
		this.expiryDate = expiryDate;
	}

	public PricingConstants.PlanPeriod getFrequency() {
		return this.planDuration;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	public long getOrgCreatedTime() {
		return orgCreatedTime;
	}

	/**
	 * Looks up each config's key in addOnMap; a missing key counts as 0, and any count of 0 or
	 * less adds nothing. Example: a count of 5 adds an entry whose total and alloted are both "5".
	 */
	public void loadStoreAddOn(ServicePlanEntity spe, Map<Integer, Long> addOnMap) {
		Iterator<AddOnConfig> addonConfigItr = spe.getAddOnMap().values().iterator();
		while (addonConfigItr.hasNext()) {
			AddOnConfig addonConfig = addonConfigItr.next();
			long addonCount = addOnMap.containsKey(addonConfig.getKey())
					? addOnMap.get(addonConfig.getKey())
					: 0;
			if (addonCount > 0) {
				String addonCountStr = addonCount + "";
				addAddon(addonConfig.getAddOnId(), addonCountStr, addonCountStr);
			}
		}
	}

	/**
	 * Created with the object, so getAddOnArray returns an empty array rather than null before any
	 * add-on is added.
	 */
	JSONArray addOnArray = new JSONArray();

	public void addAddon(long addonid, String total, String alloted) {
		JSONObject addonObject = new JSONObject();
		addonObject.put("id", addonid);
		addonObject.put("total", total);
		addonObject.put("alloted", alloted);
		addOnArray.put(addonObject);
	}

	public JSONArray getAddOnArray() {
		return addOnArray;
	}

	JSONArray adminZuidArray = new JSONArray();
	/**
	 * These four fields stay null until their setter or adder is called.
	 */
	JSONArray validateArr;
	JSONObject customObject;
	JSONArray privilegeArray;
	JSONObject specialdiscountObj;

	public void addAdminZuid(long adminzuid) {
		adminZuidArray.put(adminzuid);
	}

	public JSONArray getAdminZuidList() {
		return adminZuidArray;
	}

	/**
	 * Stores the caller's array reference itself, so later changes made through that reference
	 * show here.
	 */
	public void setValidate(JSONArray validateArr) {
		this.validateArr = validateArr;
	}

	public JSONArray getValidateArr() {
		return validateArr;
	}

	public void setCustom(JSONObject customObject) {
		this.customObject = customObject;
	}

	public JSONObject getCustomObject() {
		return this.customObject;
	}

	public void addPrivilegeUser(Long scopeid, String screenName, boolean isAdmin) {
		JSONObject spaceDetails = new JSONObject();
		spaceDetails.put("id", scopeid);
		spaceDetails.put("name", screenName);
		spaceDetails.put("admin", isAdmin);
		// Created on the first call, so getPrivilegeUsers returns null if no user was ever added.
		privilegeArray = privilegeArray != null ? privilegeArray : new JSONArray();
		privilegeArray.put(spaceDetails);
	}

	public JSONArray getPrivilegeUsers() {
		return privilegeArray;
	}

	public void setSpecialDiscount(JSONObject specialdiscountObj) {
		this.specialdiscountObj = specialdiscountObj;
	}

	public JSONObject getSpecialDiscount() {
		return this.specialdiscountObj;
	}
}
