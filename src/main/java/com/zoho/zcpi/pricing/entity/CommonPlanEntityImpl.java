/*
 * Builds a plan entity for one service by looking up its PlanConfig, either by store plan id or by
 * plan number, and then copying the plan number, store plan id and a PlanMediator from that
 * config. Both constructors set service first, because getPlanConfigHolder reads it to pick the
 * holder.
 */
package com.zoho.zcpi.pricing.entity;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.pricing.processor.PlanMediator;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

public class CommonPlanEntityImpl extends ServicePlanEntityWrapper {

    public CommonPlanEntityImpl(PricingConstants.Service service, long planid) {
        this.service = service;
        // The long id is narrowed through its string form, so a value outside int range throws
        // NumberFormatException. The store id must already be registered in the holder, because
        // fillInfo reads the config returned here.
        planConfig = getPlanConfigHolder().getPlanConfigFromStore(Integer.parseInt("" + planid));
        fillInfo();
    }

    /**
     * isPlanNo is never read. It only gives this constructor a different signature from the
     * (service, long) one.
     */
    public CommonPlanEntityImpl(PricingConstants.Service service, int planNo, boolean isPlanNo) {
        this.service = service;
        planConfig = getPlanConfigHolder().getPlanConfig(planNo);
        fillInfo();
    }

    private void fillInfo() {
        planNo = planConfig.getPlanNo();
        planid = planConfig.getStorePlanId();
        pm = PlanMediator.getInstance(planNo);
    }

    @Override
    protected PlanConfigHolder getPlanConfigHolder() {
        return ZCPricingConfig.getInstance().getPlanConfigHolder(service);
    }

}
