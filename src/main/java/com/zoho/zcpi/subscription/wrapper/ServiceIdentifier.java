/*
 * Provides one shared instance per process that resolves service details and per-scope
 * subscription handlers. It also declares service hooks for error reporting, downgrade tracking,
 * plugin cancellation and feature and limit maps. The concrete subclass is named by a configured
 * class name and is created once, by reflection, when this class is first initialized. Callers
 * then reach it through getInstance.
 */
package com.zoho.zcpi.subscription.wrapper;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.service.constants.PricingPropertiesUtil;
import com.zoho.zcpi.subscription.dto.ServiceDetails;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings({ "rawtypes" })
public abstract class ServiceIdentifier {

	protected static Logger logger = Logger.getLogger(ServiceIdentifier.class.getName());

	private static ServiceIdentifier si;
	// Runs once at class initialization, and the configured class must be a subclass with a public
	// no-argument constructor. Any failure, such as a missing class, a wrong type or a constructor
	// error, is logged at SEVERE and leaves the instance null.
	static
	{
		if(si == null) {
            
            try
            {
                    si = (ServiceIdentifier) Class.forName(PricingPropertiesUtil.SERVICEIDENDIFIER_CLASS).getConstructor().newInstance();
            }
            catch(Exception ex)
            {
            	logger.log(Level.SEVERE,"[ZCPI] SERVICEIDENTIFIER : "+ex.getMessage(),ex);
            }
        }
	}
	
	// Returns null when the static initializer could not create the instance.
	public static ServiceIdentifier getInstance() {
		return si;
	}
	
	public abstract ServiceDetails getServiceDetails(String zid) throws Exception;
	
	public abstract SubscriptionHandler getInstanceFromService(long storeServiceId) throws Exception;
	
	public abstract SubscriptionHandler getSubscriptionHandler(String instance) throws Exception;

	public abstract SubscriptionHandler getSubscriptionHandler(String instance, Long storeServiceId) throws Exception;
	
	public abstract SubscriptionHandler getSubscriptionHandler(String instance, ServiceDetails serviceDetails) throws Exception;
	
	public abstract void sendException(String note, String instance, String errorType, Exception exp);
		
	public abstract void downgradeTracking(PricingConstants.SubscriptionMode mode,String instance, String features) throws NumberFormatException, Exception;
	
	public abstract JSONObject pluginCancel(String subscriptionId,JSONObject parameterJson)throws NumberFormatException, Exception;
	
	public abstract Map<Integer, Integer> getFeatureMap() throws Exception;
	
	public abstract Map<Integer, Map<Integer, Long>> getMaxLimitMap() throws Exception;
}
