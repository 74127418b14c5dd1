/*
 * Carries one subscription transaction for an account and plan: dates, amount, profile, period,
 * modes, add-ons, features and limits. The constructor takes the plan config from ServiceHandler
 * and, when the plan has an expiry, sets the next transaction date from it and turns on
 * scheduling. Getters fill gaps instead of returning null. getMode, getPreZCTransMode and
 * getTransType work out modes from the first-time-upgrade flag and the previous mode. Features and
 * limits come from a PlanEntityGenerator that is built once, on first use, from the service plan
 * entity, the period and the add-on object.
 */
package com.zoho.zcpi.pricing.dto;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.constants.PricingConstants.PlanPeriod;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.TransType;
import com.zoho.zcpi.pricing.processor.PlanEntityGenerator;
import com.zoho.zcpi.pricing.util.PricingConfig;
import com.zoho.zcpi.service.wrapper.ServiceHandler;

import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZCTransObject {

	protected static Logger logger = Logger.getLogger(ZCTransObject.class.getName());
	private Long zid;
	private Long zuid;
	private int planNo;
	private Integer prevPlanNo;
	private String profileId = "";
	private double amount = 0.0;
	private boolean enableSchedule = false;
	private Timestamp nextTransactionDate;
	private Timestamp lastpaymentDate;
	private Timestamp transactionTime;
	private String description = "";
	private PlanConfig planConfig = null;
	private boolean isFirstTimeUpgrade = false;
	private SubscriptionMode preZCTransMode;
	private TransType transType;
	private SubscriptionMode subscriptionMode;
	private PlanPeriod planPeriod;
	private AddOnObject addonObj;
	private Map<Integer, Integer> featureMap;
	private Map<Integer, Map<Integer, Long>> limitFullMap;
	private PlanEntityGenerator planEntityGenerator;
	private ServicePlanEntity spe;
	/**
	 * Optional extra transaction data; it stays null until setZcTransParams is called.
	 */
	private ZCTransParams zcTransParams;

	public ZCTransObject(Long zid, ServicePlanEntity spe) {
		this(zid, spe, false);
	}

	/**
	 * Always resolves the plan number under the CREATOR service.
	 */
	public ZCTransObject(Long zid, int planNo) {
		this(zid, ServiceHandler.getServiceEntity(PricingConstants.Service.CREATOR, planNo), false);
	}

	/**
	 * Both dates start at the current time; a plan with an expiry time moves the next transaction
	 * date to PricingConfig.getExpiryDate and enables scheduling. The period always starts as
	 * monthly.
	 */
	private ZCTransObject(Long zid, ServicePlanEntity spe, boolean flag) {
		this.spe = spe;
		this.zid = zid;
		planNo = spe.getPlanNo();
		planConfig = ServiceHandler.getPlanConfigHolder().getPlanConfig(planNo);
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		lastpaymentDate = currentTime;
		nextTransactionDate = currentTime;
		if (planConfig != null && planConfig.getExpiryTime() != null) {
			nextTransactionDate = PricingConfig.getExpiryDate(planConfig);
			enableSchedule = true;

		}

		planPeriod = PlanPeriod.MONTHLY_PAYMENT;
	}

	public void setPlanInfo(String profileId, PlanPeriod planPeriod, Timestamp nextTransactionDate) {
		this.profileId = profileId;
		this.planPeriod = planPeriod;
		this.nextTransactionDate = nextTransactionDate;
	}

	public PlanPeriod getPlanPeriodEnum() {
		return planPeriod;
	}

	/**
	 * FIRST_TIME_UPGRADE also sets the flag, and setting another mode later does not clear it;
	 * only setFirstTimeUpgrade(false) does.
	 */
	public void setMode(SubscriptionMode subscriptionMode) {
		if (subscriptionMode == SubscriptionMode.FIRST_TIME_UPGRADE) {
			isFirstTimeUpgrade = true;
		}
		this.subscriptionMode = subscriptionMode;
	}

	/**
	 * With the first-time flag set, any previous mode that is neither trial-related nor empty is
	 * reported as UPGRADE. For example, previous RECURRING gives UPGRADE, and previous
	 * TRIAL_ENABLE gives the stored mode. A missing mode is logged and returned as EMPTY_MODE.
	 */
	public SubscriptionMode getMode() {
		if (isFirstTimeUpgrade && (getPreZCTransMode() != SubscriptionMode.TRIAL_ENABLE
				&& getPreZCTransMode() != SubscriptionMode.TRIAL_CANCEL
				&& getPreZCTransMode() != SubscriptionMode.TRIAL_EXTEND
				&& getPreZCTransMode() != SubscriptionMode.EMPTY_MODE)) {
			return SubscriptionMode.UPGRADE;
		} else {
			if (subscriptionMode == null) {
				logger.log(Level.SEVERE, "ZCTransObject : SubscriptionMode.EMPTY_MODE : getMode()");
				return SubscriptionMode.EMPTY_MODE;
			}
			return subscriptionMode;
		}
	}

	public void setPrevPlanNo(Integer prevPlanNo) {
		this.prevPlanNo = prevPlanNo;
	}

	public Integer getPrevPlanNo() {
		return this.prevPlanNo;
	}

	public Long getZuid() {
		return zuid;
	}

	public void setZuid(Long zuid) {
		this.zuid = zuid;
	}

	public Long getZid() {
		return zid;
	}

	public int getPlanNo() {
		return planNo;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileId() {
		return (profileId != null) ? profileId : "";
	}

	public boolean getFirstTimeUpgrade() {
		return isFirstTimeUpgrade;
	}

	/**
	 * Null arises when no previous status was set or when setPreZCTranStatus got an unknown
	 * string; both are logged and reported as EMPTY_MODE.
	 */
	public SubscriptionMode getPreZCTransMode() {
		if (preZCTransMode == null) {
			logger.log(Level.SEVERE, "ZCTransObject : SubscriptionMode.EMPTY_MODE : setPreZCTranStatus");
			return SubscriptionMode.EMPTY_MODE;
		} else {
			return preZCTransMode;
		}
	}

	public double getAmount() {
		return this.amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * Returns the display text; a null or UNLIMITED period is reported as "Monthly".
	 */
	public String getPlanPeriod() {
		if (planPeriod == null || planPeriod == PlanPeriod.UNLIMITED) {
			return PlanPeriod.MONTHLY_PAYMENT.getDisplayValue();
		}
		return planPeriod.getDisplayValue();
	}

	/**
	 * An unrecognised string becomes MONTHLY_PAYMENT, because the String lookup never returns
	 * null.
	 */
	public void setPlanPeriod(String planPeriod) {
		this.planPeriod = PlanPeriod.getPlanPeriod(planPeriod);
	}

	public Timestamp getNextTransactionDate() {
		return nextTransactionDate;
	}

	public void setNextTransactionDate(Timestamp nextTransactionDate) {
		this.nextTransactionDate = nextTransactionDate;
	}

	public Timestamp getLastpaymentDate() {
		return lastpaymentDate;
	}

	public void setLastpaymentDate(Timestamp lastpaymentDate) {
		this.lastpaymentDate = lastpaymentDate;
	}

	/**
	 * The fallback time is not stored, so each call without a set time gives a new current time.
	 */
	public Timestamp getTransactionTime() {
		return (transactionTime != null) ? transactionTime : new Timestamp(System.currentTimeMillis());
	}

	public void setTransactionTime(Timestamp transactionTime) {
		this.transactionTime = transactionTime;
	}

	/**
	 * The account id as text; a null zid gives "null".
	 */
	public String getUserName() {
		return String.valueOf(zid);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFirstTimeUpgrade(boolean isFirstTimeUpgrade) {
		this.isFirstTimeUpgrade = isFirstTimeUpgrade;
	}

	public void setPreZCTranStatus(String preZCTranStatus) {
		this.preZCTransMode = SubscriptionMode.getMode(preZCTranStatus);
	}

	public void setSchedule(boolean enableSchedule) {
		this.enableSchedule = enableSchedule;
	}

	public boolean isScheduleEnable() {
		return enableSchedule;
	}

	/**
	 * Creates the add-on holder lazily, so callers always get an object to fill.
	 */
	public AddOnObject getAddonObject() {

		if (addonObj == null) {
			addonObj = new AddOnObject();

		}
		return addonObj;
	}

	public void setAddonObject(AddOnObject addonObj) throws Exception {
		this.addonObj = addonObj;
	}

	/**
	 * Unlike getAddonObject, this does not create the holder and returns null until one exists.
	 */
	public Map<Integer, Long> getAddOnMap(AddOnType addOnType) {
		return (addonObj != null) ? addonObj.getAddonMap(addOnType) : null;
	}

	/**
	 * A null or empty map falls back to the generator, so setting an empty map has the same effect
	 * as never setting one.
	 */
	public Map<Integer, Integer> getFeatures() throws Exception {
		return (featureMap == null || featureMap.isEmpty()) ? getPlanEntityGenerator().getFeatures() : featureMap;
	}

	public void setFeatureMap(Map<Integer, Integer> featureMap) {
		this.featureMap = featureMap;
	}

	public Map<Integer, Map<Integer, Long>> getLimits() {
		return (limitFullMap == null || limitFullMap.isEmpty()) ? getPlanEntityGenerator().getFullMaxLimit()
				: limitFullMap;
	}

	public void setLimitMap(Map<Integer, Map<Integer, Long>> limitMap) {
		this.limitFullMap = limitMap;
	}

	/**
	 * Captures the current entity, period and add-on object on first call; a later setPlanPeriod,
	 * setPlanInfo or setAddonObject does not reach the cached generator.
	 */
	public PlanEntityGenerator getPlanEntityGenerator() {
		if (planEntityGenerator == null) {
			planEntityGenerator = new PlanEntityGenerator(spe, planPeriod, getAddonObject());
		}
		return planEntityGenerator;
	}

	public void setTransType(TransType type) {
		transType = type;
	}

	/**
	 * Without an explicit type: PAUSE_SUBSCRIPTION or RECURRING_FAILED_CANCEL gives
	 * SYSTEM_DISABLE; RESUME_SUBSCRIPTION, or a first-time upgrade after a
	 * RECURRING_FAILED_CANCEL, gives SYSTEM_ENABLE; anything else gives DISABLE. In the upgrade
	 * case getMode returns UPGRADE, so the first check does not catch it.
	 */
	public TransType getTransType() {
		if (transType == null) {
			SubscriptionMode tempMode = getMode();
			if (tempMode == SubscriptionMode.PAUSE_SUBSCRIPTION
					|| tempMode == SubscriptionMode.RECURRING_FAILED_CANCEL) {
				return TransType.SYSTEM_DISABLE;
			}
			if ((isFirstTimeUpgrade && getPreZCTransMode() == SubscriptionMode.RECURRING_FAILED_CANCEL)
					|| tempMode == SubscriptionMode.RESUME_SUBSCRIPTION) {
				return TransType.SYSTEM_ENABLE;
			}
			return TransType.DISABLE;
		}
		return transType;
	}

	public ServicePlanEntity getServicePlanEntity() {
		return spe;
	}

	public ZCTransParams getZcTransParams() {
		return zcTransParams;
	}

	public void setZcTransParams(ZCTransParams zcTransParams) {
		this.zcTransParams = zcTransParams;
	}
	
	
}
