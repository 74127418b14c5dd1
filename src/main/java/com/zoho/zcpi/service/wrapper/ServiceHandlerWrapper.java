/*
 * Gives default answers for the service handler hooks, so a concrete handler overrides only what
 * differs. Plan entities come from CommonPlanEntityImpl, the global config from
 * ZCPricingConfigImpl, and version grouping from PricingConfig.
 */
package com.zoho.zcpi.service.wrapper;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.entity.CommonPlanEntityImpl;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.impl.ZCPricingConfigImpl;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.util.PricingConfig;

import java.util.List;
import java.util.Map;

public abstract class ServiceHandlerWrapper extends ServiceHandler {

    @Override
    public ServicePlanEntity getServicePlanEntity(PricingConstants.Service service, int planNo) {
        return new CommonPlanEntityImpl(service, planNo, false);
    }

    @Override
    public ZCPricingConfig getZCPricingConfig() throws Exception {
        // ZCPricingConfig's static initialiser calls this and then freezes the returned config.
        return new ZCPricingConfigImpl();
    }

    @Override
    public boolean isCriteriaSatisfied(PlanConfig planConfig, PricingConstants.PlanPeriod planPeriod,
        LimitDetails limitDetails, FeatureDetails featureDetails, Map<Integer, Long> addOnObj) {
        // By default no plan meets the criteria, whatever limits, features or add-ons are passed.
        return false;
    }

    @Override
    public void updateLimit(ServicePlanEntity servicePlanEntity, Map<Integer, Map<Integer, Long>> fullLimitMap) {}

    @Override
    public Long getTempStoreValue(AddOnConfig addOnConfig, Long addOnValue) {
        // Store and service values pass through unchanged by default.
        return addOnValue;
    }

    @Override
    public Long getTempServiceValue(AddOnConfig addOnConfig, Long addOnValue) {
        return addOnValue;
    }

    @Override
    public Map<String, List<Integer>> getVersionVsPlanMap(PricingConstants.Service service) {
        return PricingConfig.getVersionVsPlanMap(service);
    }

    @Override
    public boolean isLivePlan(PricingConstants.Service service, int planNo) {
        // Every plan counts as live unless a subclass overrides this.
        return true;
    }
    
    @Override
    public String getServicePath(){
    	// The service name also serves as its folder under the conf directory when
    	// PricingPropertiesUtil.getXMLDocument builds a file path.
    	return getService().getName();
    }
}
