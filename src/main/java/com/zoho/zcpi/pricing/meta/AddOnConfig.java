/*
 * Holds one add-on: its key, store add-on id, multiple value, amount, and the plan numbers (as
 * strings) it applies to. The PlanAddOn is resolved by key through ServiceHandler at construction.
 * getPlans returns the stored list itself, which ServicePlanEntityWrapper.getAddOnMap scans to
 * match plans.
 */
package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.service.wrapper.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

public class AddOnConfig {
    private int key;
    private long addOnId;
    private String multipleValue;
    private long amount;
    private List<String> planList = new ArrayList<>();

    private PlanAddOn addonEnu;

    @Deprecated
    public AddOnConfig(int key, long addOnId, String multipleValue, long amount) {
        // Passes an empty plan list, so an add-on built this way matches no plan in getAddOnMap.
        this(key, addOnId, multipleValue, amount, new ArrayList());
    }

    public AddOnConfig(int key, long addOnId, String multipleValue, long amount, List<String> planList) {
        // This lookup runs before any field is set and needs ServiceHandler to be initialized
        // already.
        this.addonEnu = ServiceHandler.getInstance().getAddOn(key);
        this.key = key;
        this.addOnId = addOnId;
        this.multipleValue = multipleValue;
        this.amount = amount;
        this.planList = planList;
    }

    public int getKey() {
        return key;
    }

    public PlanAddOn getAddOnEnum() {
        return this.addonEnu;
    }

    public long getAddOnId() {
        return this.addOnId;
    }

    public String getMultipleValue() {
        return multipleValue;
    }

    public long getAmount() {
        return this.amount;
    }

    public List<String> getPlans() {
        return planList;
    }
}
