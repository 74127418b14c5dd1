/*
 * Fixed lookup tables for pricing: limit scopes, subscription services, product services, add-on
 * types, subscription modes and billing periods. Each enum keeps its codes in fields. Most of its
 * static lookups scan values() in declaration order and return the first match, so a duplicated
 * code resolves to the earlier constant. PlanPeriod.getPlanPeriod(String) falls back to
 * MONTHLY_PAYMENT when nothing matches; the other single-value lookups return null.
 * SubscriptionService ties a numeric service type to a Service and a limit scope, and AddOnType
 * keys the outer map held by AddOnObject.
 */
package com.zoho.zcpi.pricing.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PricingConstants {
	
	/**
	 * Limit scopes; SubscriptionService.environment holds one of these (ACCOUNT_LIMIT or
	 * STAGE_LIMIT below).
	 */
	public static final int ACCOUNT_LIMIT = 0;
	public static final int PRODUCTION_LIMIT = 1;
	public static final int STAGE_LIMIT = 2;
	public static final int STAGE_PRODUCTION_LIMIT = 3;
	/**
	 * Plain int flag values, separate from the limit scopes above even though ALLOWED shares the
	 * value 1 with PRODUCTION_LIMIT.
	 */
	public static final int ALLOWED = 1;
	public static final int DENIED = 0;

	/**
	 * Several subscription services can point at one Service with different scopes; BOOKINGS and
	 * BOOKINGS_STAGE both map to Service.BOOKINGS, with ACCOUNT_LIMIT and STAGE_LIMIT.
	 */
	public enum SubscriptionService {
		CREATOR(1, Service.CREATOR, ACCOUNT_LIMIT, true),
		BOOKINGS(2, Service.BOOKINGS, ACCOUNT_LIMIT, true),
		BOOKINGS_STAGE(3, Service.BOOKINGS, STAGE_LIMIT, false),
		PLATFORM(4, Service.PLATFORM, ACCOUNT_LIMIT, false),
		PLATFORM_STAGE(5, Service.PLATFORM, STAGE_LIMIT, false),
		PILOT(6, Service.PILOT, ACCOUNT_LIMIT, true),
		C1_PAYROLL(7, Service.C1_PAYROLL, ACCOUNT_LIMIT, true),
		C1_PROCUREMENT(8, Service.C1_PROCUREMENT, ACCOUNT_LIMIT, true);

		int serviceType;
		Service service;
		int environment;
		boolean isStatic;

		private SubscriptionService(int serviceType, Service service, int environment, boolean isStatic) {
			this.serviceType = serviceType;
			this.service = service;
			this.environment = environment;
			this.isStatic = isStatic;
		}

		public boolean isStatic() {
			return isStatic;
		}

		public Service getService() {
			return service;
		}

		public int getEnvironment() {
			return environment;
		}

		public int getServiceType() {
			return serviceType;
		}

		/**
		 * Linear search on the numeric type, for example 3 gives BOOKINGS_STAGE; an unknown type
		 * such as 9 gives null, so callers must check for null.
		 */
		public static SubscriptionService getSubscriptionService(int serviceType) {
			for (SubscriptionService service : values()) {
				if (service.getServiceType() == serviceType) {
					return service;
				}
			}
			return null;
		}
	}

	/*
	 * Store service id 100000 : Bookings, 901 : Creator, 770000 : Creator Plus,
	 * 141000 : Pilot
	 */
	public enum Service {
		/**
		 * The number given first is the id used by getServiceFromId; it is separate from the store
		 * service id, which is the third argument.
		 */
		CREATOR(1, "creator", 901, true, false),
		BOOKINGS(2, "bookings", 100000, true, true),
		PLATFORM(3,"platform",-100,true,true),
		CREATOR_PLUS(4, "creatorplus", 770000, false, false),
		PILOT(5, "pilot", 141000, true, false),
		/**
		 * C1_PAYROLL and C1_PROCUREMENT share both the name and the store id, so getService by
		 * name or by store id always returns C1_PAYROLL, the first one declared; only
		 * getServiceFromId can reach C1_PROCUREMENT (id 7).
		 */
		C1_PAYROLL(6, "creatorone", 771110, false, false),
		C1_PROCUREMENT(7, "creatorone", 771110, false, false);

		String serviceName;
		long storeServiceId;
		boolean isAutomated;
		boolean isPlatformService;
		int id;

		private Service(int id, String serviceName, long storeServiceId, boolean isAutomated,boolean isPlatformService) {
			this.id = id;
			this.serviceName = serviceName;
			this.storeServiceId = storeServiceId;
			this.isAutomated = isAutomated;
			this.isPlatformService = isPlatformService;  
		}

		public boolean isAutomationCoverd() {
			return isAutomated;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return serviceName;
		}

		public long getStoreServiceId() {
			return storeServiceId;
		}

		/**
		 * Exact, case-sensitive match on the name; a null or unknown name returns null because
		 * equals never matches.
		 */
		public static Service getService(String serviceName) {
			for (Service service : values()) {
				if (service.getName().equals(serviceName)) {
					return service;
				}
			}
			return null;
		}

		public static Service getService(long storeServiceId) {
			for (Service service : values()) {
				if (service.getStoreServiceId() == storeServiceId) {
					return service;
				}
			}
			return null;
		}

		public static Service getServiceFromId(int id) {
			for (Service service : values()) {
				if (service.getId() == id) {
					return service;
				}
			}
			return null;
		}
		
		  /**
		   * Keeps declaration order, so the list is currently BOOKINGS followed by PLATFORM; it is
		   * built fresh on each call.
		   */
		  public static List<Service> getPlatformServices() {
			    return Arrays.stream(Service.values())
			      .filter(service -> service.isPlatformService)
			      .collect(Collectors.toList());
			  }
	}

	/**
	 * The key is what AddOnObject uses as its outer map key, so STORE is stored under 1.
	 */
	public enum AddOnType {
		STORE(1, "Store"), NON_STORE(2, "Non Store"), COMPLIMENTARY(3, "Complimentary");

		private int key;
		private String name;

		private AddOnType(int key, String name) {
			this.key = key;
			this.name = name;
		}

		public int getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public static AddOnType fromKey(int key) {
			for (AddOnType addonType : AddOnType.values()) {
				if (addonType.getKey() == key) {
					return addonType;
				}
			}
			return null;
		}

	}

	/**
	 * Each mode carries the transaction status string used to look it up, whether it resets
	 * limits, and a subscription status number.
	 */
	public enum SubscriptionMode {
		FIRST_TIME_UPGRADE("FIRST_TIME_UPGRADE", true, 2),// on 1st upgradation
		SUBSCRIPTION_MODIFIED("SUBSCRIPTION_MODIFIED", true, 2),
		UPGRADE("UPGRADE", true, 2),
		RECURRING("RECURRING", false, 2),
		RECURRING_FAILED_CANCEL("RECURRING_FAILED_CANCEL", true, 4),
		RECURRING_FAILED("RECURRING_FAILED", false, 2),
		RETRY_FAILED("RETRY_FAILED", false, -1),
		RETRY_SUCCESS("RETRY_SUCCESS", false, 2),
		CANCELLED("CANCELLED", true, 3),
		PROFILE_ID_CHANGED("PROFILE_ID_CHANGED", false, -1), // Profile ID changed
		ADMIN_TOOL("ADMIN_TOOL", true, -1),
		TRIAL_CANCEL("TRIAL_CANCEL", true, 1),
		TRIAL_ENABLE("TRIAL_ENABLE", true, 0),
		TRIAL_EXTEND("TRIAL_EXTEND", false, 5),
		SCHEDULED_CANCEL("SCHEDULED_CANCEL", false, -1),
		REVOKE_SCHEDULED_CANCEL("REVOKE_SCHEDULED_CANCEL", false, -1),
		TRIAL_EXPIRED("TRIAL_EXPIRED", true, 1),
		PAUSE_SUBSCRIPTION("PAUSE_SUBSCRIPTION",true,-1), 
		RESUME_SUBSCRIPTION("RESUME_SUBSCRIPTION",true,-1), 
		OTHER_USERS("OTHER_USERS", true, -1),
		EMPTY_MODE("", true, -1);
		private String transactionStatus;
		private boolean isResetLimit;
		private int subscriptionStatus;

		private SubscriptionMode(String transactionStatus, boolean isResetLimit, int subscriptionStatus) {
			this.transactionStatus = transactionStatus;
			this.isResetLimit = isResetLimit;
			this.subscriptionStatus = subscriptionStatus;
		}

		public int getSubscriptionStatus() {
			return subscriptionStatus;
		}

		public String getStatus() {
			return transactionStatus;
		}

		public boolean isResetLimit() {
			return isResetLimit;
		}

		/**
		 * Matches the status string exactly; a null or unknown status returns null, and
		 * ZCTransObject.getPreZCTransMode then reports EMPTY_MODE.
		 */
		public static SubscriptionMode getMode(String status) {
			for (SubscriptionMode subMode : values()) {
				if (subMode.getStatus().equals(status)) {
					return subMode;
				}
			}
			return null;
		}
		
	/**
	 * Only the two store type strings map to a mode; every other value, including null, returns
	 * null.
	 */
	public static SubscriptionMode getModeFromStoreType(String storeType) {
		
		if("PauseSubscription".equals(storeType)) {
            return PAUSE_SUBSCRIPTION;
		}
		else if("ResumeSubscription".equals(storeType)) {
			 return RESUME_SUBSCRIPTION;
		}
	return null;
	}
	}

	/**
	 * payPeriod is the internal code and storePayPeriod the store's code for the same period; for
	 * example, yearly is 3 internally and 4 in the store.
	 */
	public enum PlanPeriod {
		MONTHLY_PAYMENT(1, 1, "Monthly"), YEARLY_PAYMENT(3, 4, "Yearly"), UNLIMITED(0, 0, "Unlimited");

		private final int storePayPeriod;
		private final String displayValue;
		private final int payPeriod;

		private PlanPeriod(int payPeriod, int storePayPeriod, String displayValue) {
			this.payPeriod = payPeriod;
			this.storePayPeriod = storePayPeriod;
			this.displayValue = displayValue;
		}

		public int getPayPeriod() {
			return payPeriod;
		}

		public int getStorePayPeriod() {
			return storePayPeriod;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public static PlanPeriod getPlanPeriod(int payPeriod) {
			for (PlanPeriod duration : PlanPeriod.values()) {
				if (duration.payPeriod == payPeriod) {
					return duration;
				}
			}
			return null;
		}

		/**
		 * Unlike the int lookup, a miss does not return null; "Weekly" or null both return
		 * MONTHLY_PAYMENT.
		 */
		public static PlanPeriod getPlanPeriod(String payPeriodStr) {
			for (PlanPeriod duration : PlanPeriod.values()) {
				if (duration.displayValue.equals(payPeriodStr)) {
					return duration;
				}
			}
			return MONTHLY_PAYMENT;
		}

		/**
		 * Looks up by store code, so 4 gives YEARLY_PAYMENT and 2 gives null.
		 */
		public static PlanPeriod getStorePeriod(int storePayPeriod) {
			for (PlanPeriod duration : PlanPeriod.values()) {
				if (duration.storePayPeriod == storePayPeriod) {
					return duration;
				}
			}
			return null;
		}
	}
}
