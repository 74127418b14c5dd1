/*
 * Pairs a subscription-service constant with a numeric store service id; the id comes from the
 * matching Service constant unless it is passed in directly.
 */
package com.zoho.zcpi.subscription.dto;

import com.zoho.zcpi.pricing.constants.PricingConstants;

public class ServiceDetails {

	private long serviceId;
	private PricingConstants.SubscriptionService subscriptionService;

	public ServiceDetails(PricingConstants.Service service) {
		// Only CREATOR and BOOKINGS are mapped here; any other Service leaves subscriptionService
		// null, although serviceId is still set from the Service.
		switch (service) {
		case CREATOR:
			subscriptionService = PricingConstants.SubscriptionService.CREATOR;
			break;
		case BOOKINGS:
			subscriptionService = PricingConstants.SubscriptionService.BOOKINGS;
			break;
		}
		serviceId = service.getStoreServiceId();
	}

	public ServiceDetails(PricingConstants.SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
		this.serviceId = subscriptionService.getService().getStoreServiceId();
	}

	/**
	 * The id is kept as given, so it need not equal the store id of subscriptionService's own
	 * Service.
	 */
	public ServiceDetails(PricingConstants.SubscriptionService subscriptionService, long serviceId) {
		this.subscriptionService = subscriptionService;
		this.serviceId = serviceId;
	}

	public PricingConstants.SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public PricingConstants.Service getServices() {
		return subscriptionService.getService();
	}

	public long getServiceId() {
		return serviceId;
	}
}
