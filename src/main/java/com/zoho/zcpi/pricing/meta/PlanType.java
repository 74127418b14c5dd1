/*
 * Plan categories, each with a numeric type and a string value. PlanConfig stores the string value
 * and compares it against these values to answer its trial, paid, free and free-edition checks.
 */
package com.zoho.zcpi.pricing.meta;

public enum  PlanType {
    FREE(0, "free"),
    TRIAL(1, "trial"),
    PAID(2, "paid"),
    FREE_EDITION(3, "freeEdition");

    private int planType;
    private String value;

    PlanType(int type, String value) {
        this.planType = type;
        this.value = value;
    }

    public int getType() {
        return this.planType;
    }
    public String getValue()
    {
        return this.value;
    }
    /**
     * Matches on the string value, not the enum name, and the match is case-sensitive. For
     * example, "freeEdition" gives FREE_EDITION, while "FREE_EDITION" gives null.
     */
    public static PlanType getPlanType(String name) {
        for (PlanType planType : values()) {
            if (planType.getValue().equals(name)) {
                return planType;
            }
        }
        return null;
    }

    /**
     * Each check compares against the literal that its constant was declared with.
     */
    public boolean isTrialPlan() {
        return value.equals("trial");
    }

    public boolean isPaidPlan() {
        return value.equals("paid");
    }

    public boolean isFreePlan() {
        return value.equals("free");
    }
    public boolean isFreeEdition() {
        return value.equals("freeEdition");
	}
}
