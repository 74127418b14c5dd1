/*
 * Holds pricing constants: integer codes for limit scopes and allow/deny results, plus enums that
 * turn external numeric or string codes into typed values. Every lookup scans values() in
 * declaration order and returns the first match. All of them return null when nothing matches,
 * except PlanPeriod.getPlanPeriod(String), which falls back to monthly. Service wraps a
 * StoreService, so Service's store-id lookups compare against the wrapped StoreService's id.
 */
package com.zoho.zcpi.pricing.constants;

public class PricingConstants {

	/**
	 * Four distinct codes, 0 to 3, for the scope a limit applies to.
	 */
	public static final int ACCOUNT_LIMIT=0; 
	public static final int PRODUCTION_LIMIT=1;
	public static final int STAGE_LIMIT=2;
	public static final int STAGE_PRODUCTION_LIMIT=3;
	
	/**
	 * Allow/deny flag codes, ALLOWED as 1 and DENIED as 0.
	 */
	public static final int ALLOWED=1;
	public static final int DENIED=0;
	
	/**
	 * Store service IDs.
	 */
	public enum StoreService {
		CREATOR(901),
		BOOKINGS(100000),
		PLATFORM(-100),
		CREATOR_PLUS(770000),
		CREATOR_BUNDLE(560000),
		PILOT(141000),
		KEPTO(143000),
		TABLES(146000);

		long storeServiceid;

		StoreService(long storeid) {
			this.storeServiceid = storeid;
		}

		public long getStoreServiceId() {
			return storeServiceid;
		}

		/**
		 * Ids are distinct, so at most one constant matches; an id not listed, such as 0, yields
		 * null.
		 */
		public static StoreService getService(long storeServiceId) {
			for (StoreService service : StoreService.values()) {
				if (service.getStoreServiceId() == storeServiceId) {
					return service;
				}
			}
			return null;
		}
	}
	
	/**
	 * Product code names used to retrieve the pricing details of product(s).
	 */
	public enum Service {

		CREATOR(1, "creator", StoreService.CREATOR),
		BOOKINGS(2, "bookings", StoreService.BOOKINGS),
		PLATFORM(3, "platform", StoreService.PLATFORM),
		CREATOR_PLUS(4, "creatorplus", StoreService.CREATOR_PLUS),
		PILOT(5, "pilot", StoreService.PILOT),
		/**
		 * C1_PAYROLL and C1_PROCUREMENT share the KEPTO store service, so store-id lookups cannot
		 * tell them apart.
		 */
		C1_PAYROLL(6, "C1_payroll", StoreService.KEPTO),
		C1_PROCUREMENT(7, "C1_procurement", StoreService.KEPTO),
		TABLES(8, "tables", StoreService.TABLES);

		String serviceName;
		StoreService storeService;
		int id;

		Service(int id, String serviceName, StoreService storeService) {
			this.id = id;
			this.serviceName = serviceName;
			this.storeService = storeService;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return serviceName;
		}

		public StoreService getStoreService() {
			return storeService;
		}

		public long getStoreServiceId() {
			return storeService.getStoreServiceId();
		}

		public static Service getService(String serviceName) {
			for (Service service : Service.values()) {
				// Exact, case-sensitive match, so "Creator" or a null name finds nothing and
				// yields null.
				if (service.getName().equals(serviceName)) {
					return service;
				}
			}
			return null;
		}

		/**
		 * Returns the first declared match: 143000 gives C1_PAYROLL, never C1_PROCUREMENT.
		 * CREATOR_BUNDLE has no Service entry, so 560000 gives null.
		 */
		public static Service getService(long storeServiceId) {
			for (Service service : Service.values()) {
				if (service.getStoreServiceId() == storeServiceId) {
					return service;
				}
			}
			
			return null;
		}

		/**
		 * Matches the internal ids 1 to 8, which are separate from store ids.
		 */
		public static Service getServiceFromId(int id) {
			for (Service service : Service.values()) {
				if (service.getId() == id) {
					return service;
				}
			}
			return null;
		}
	}
	
	/**
	 * Maps addon pay type ids to their names.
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

		/**
		 * Keys 1 to 3 map to the three pay types; any other key yields null.
		 */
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
	 * Each mode pairs a status string, a reset-limit flag and a subscription status code. Every
	 * status string equals the constant's name, except EMPTY_MODE, whose status string is empty.
	 */
	public enum SubscriptionMode {
		FIRST_TIME_UPGRADE("FIRST_TIME_UPGRADE", true, 2), 
		SUBSCRIPTION_MODIFIED("SUBSCRIPTION_MODIFIED", true, 2), 
		UPGRADE("UPGRADE", true, 2),
		RECURRING("RECURRING", false, 2), 
		RECURRING_FAILED_CANCEL("RECURRING_FAILED_CANCEL", true, 4), 
		RECURRING_FAILED("RECURRING_FAILED", false, 2), 
		RETRY_FAILED("RETRY_FAILED", false, 2), 
		RETRY_SUCCESS("RETRY_SUCCESS", false, 2), 
		CANCELLED("CANCELLED", true, 3),
		PROFILE_ID_CHANGED("PROFILE_ID_CHANGED", false, 2), 
		ADMIN_TOOL("ADMIN_TOOL", true, -1),
		TRIAL_CANCEL("TRIAL_CANCEL", true, 1), 
		TRIAL_ENABLE("TRIAL_ENABLE", true, 0), 
		TRIAL_EXTEND("TRIAL_EXTEND", false, 5), 
		TRIAL_SYNC("TRIAL_SYNC", true, 0),
		TRIAL_SWITCHED("TRIAL_SWITCHED", true, 0), SCHEDULED_CANCEL("SCHEDULED_CANCEL", false, 2),
		REVOKE_SCHEDULED_CANCEL("REVOKE_SCHEDULED_CANCEL", false, 2),
		TRIAL_EXPIRED("TRIAL_EXPIRED", true, 1),
		PAUSE_SUBSCRIPTION("PAUSE_SUBSCRIPTION", true, 2),
		RESUME_SUBSCRIPTION("RESUME_SUBSCRIPTION", true, 2),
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

		public static SubscriptionMode getMode(String status) {
			for (SubscriptionMode subMode : SubscriptionMode.values()) {
				// Each status string is non-null, so this never throws; a null status matches
				// nothing and yields null. An empty string resolves to EMPTY_MODE.
				if (subMode.getStatus().equals(status)) {
					return subMode;
				}
			}
			
			return null;
		}

		/**
		 * Only these two exact, case-sensitive store types are recognised; any other value,
		 * including null, yields null.
		 */
		public static SubscriptionMode getModeFromStoreType(String storeType) {
			if ("PauseSubscription".equals(storeType)) {
				return SubscriptionMode.PAUSE_SUBSCRIPTION;
			}
			else if ("ResumeSubscription".equals(storeType)) {
				return SubscriptionMode.RESUME_SUBSCRIPTION;
			}

			return null;
		}
	}
	
	/**
	 * Pay periods with their internal value, store value and display name.
	 */
	public enum PlanPeriod {
		/**
		 * The internal and store codes differ only for half-yearly and yearly, which swap 3 and 4.
		 * So internal 3 is YEARLY_PAYMENT, while store 3 is HALF_YEARLY_PAYMENT.
		 */
		MONTHLY_PAYMENT(1, 1, "Monthly"), 
		QUARTERLY_PAYMENT(2, 2, "Quarterly"), 
		HALF_YEARLY_PAYMENT(4, 3, "Half Yearly"), 
		YEARLY_PAYMENT(3, 4, "Yearly"),
		PERPETUAL_PAYMENT(6, 6, "Perpetual"),
		UNLIMITED(0, 0, "Unlimited");

		private final int payPeriod;
		private final int storePayPeriod;
		private final String displayValue;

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

		/**
		 * Compares against the internal code, so getPlanPeriod(3) returns YEARLY_PAYMENT; an
		 * unlisted code such as 5 yields null.
		 */
		public static PlanPeriod getPlanPeriod(int payPeriod) {
			for (PlanPeriod duration : PlanPeriod.values()) {
				if (duration.payPeriod == payPeriod) {
					return duration;
				}
			}
			
			return null;
		}

		public static PlanPeriod getPlanPeriod(String payPeriodStr) {
			for (PlanPeriod duration : PlanPeriod.values()) {
				// The match is case-sensitive, so "yearly" misses "Yearly" and ends up as
				// MONTHLY_PAYMENT; a null argument also ends up monthly.
				if (duration.displayValue.equals(payPeriodStr)) {
					return duration;
				}
			}
			// Unknown display values fall back to monthly
			return MONTHLY_PAYMENT;
		}

		/**
		 * Compares against the store code, so getStorePeriod(4) returns YEARLY_PAYMENT. Mixing
		 * this up with getPlanPeriod(int) would swap the half-yearly and yearly periods.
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
