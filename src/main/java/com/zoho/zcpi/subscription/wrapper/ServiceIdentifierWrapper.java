/*
 * Supplies default service-identifier lookups for one fixed service. Service details come from
 * getSubscriptionService. Each handler lookup takes a handler from the no-argument
 * getSubscriptionHandler and sets its service id and scope. Subclasses supply those two methods
 * and the remaining service hooks.
 */
package com.zoho.zcpi.subscription.wrapper;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.subscription.dto.ServiceDetails;

import org.json.JSONObject;

public abstract class ServiceIdentifierWrapper extends ServiceIdentifier {

	/**
	 * The instance argument is ignored, so the details depend only on getSubscriptionService.
	 */
	@Override
	public ServiceDetails getServiceDetails(String instance) throws Exception {
		return getServiceDetails();
	}

	@Override
	public SubscriptionHandler getInstanceFromService(long storeServiceid) throws Exception {
		
		SubscriptionHandler sh = getSubscriptionHandler();
		sh.setStoreServiceId(storeServiceid);
		return sh;
	}

	@Override
	public SubscriptionHandler getSubscriptionHandler(String instance) throws Exception {
		// The service id is set before setScope because setScope triggers init, and init can then
		// see the id.
		SubscriptionHandler sh = getSubscriptionHandler();
		sh.setStoreServiceId(getServiceDetails().getServiceId());
		sh.setScope(instance);
		return sh;
	}

	@Override
	public SubscriptionHandler getSubscriptionHandler(String instance, Long storeServiceId) throws Exception {
		
		SubscriptionHandler sh = getSubscriptionHandler();
		sh.setStoreServiceId(storeServiceId);
		sh.setScope(instance);
		return sh;
	}

	@Override
	public SubscriptionHandler getSubscriptionHandler(String instance, ServiceDetails serviceDetails) throws Exception {
		// serviceDetails must be non-null, because its service id is read directly.
		SubscriptionHandler sh = getSubscriptionHandler();
		sh.setStoreServiceId(serviceDetails.getServiceId());
		sh.setScope(instance);
		return sh;
	}
	
	/**
	 * By default no cancellation response is produced, and null is returned.
	 */
	@Override
	public JSONObject pluginCancel(String subscriptionId,JSONObject orgResponse) throws NumberFormatException, Exception{
		return null;
	}
	
	private ServiceDetails getServiceDetails() {
		return new ServiceDetails(getSubscriptionService());
	}
	
	public abstract PricingConstants.SubscriptionService getSubscriptionService();
	
	public abstract SubscriptionHandler getSubscriptionHandler();
	
}
