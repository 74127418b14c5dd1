/*
 * Checks the limits and features that ZCTransObject computes for the example handler's plans,
 * given add-ons of one type. Also covers PricingCriteria comparisons and AddOnObject sums. The
 * expected numbers follow from the configured plans. Outer map keys 0, 1 and 2 hold the limit
 * buckets, and the inner keys are the ExampleLimit keys. Every transaction uses zid 1.
 */
package com.zoho.zcpi.pricing.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.meta.PricingCriteria;

import example.ExampleServiceHandler.ExampleAddOn;
import example.ExampleServiceHandler.ExampleLimit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * An account's limits and features, and the criteria and add-on rules they rest on.
 */
public class PlanEntityGeneratorTest {

    /**
     * These mirror the limitKey values of ExampleLimit, which key the inner limit maps.
     */
    private static final int USERS = 11;
    private static final int APPLICATIONS = 12;
    private static final int RECORDS = 13;

    /**
     * Adds all three add-ons with the same type, then builds a zid 1 transaction on the given plan
     * number.
     */
    private static ZCTransObject account(int planNo, AddOnType type, long users, long records, long payments) throws Exception {
        AddOnObject addOns = new AddOnObject();
        addOns.addAddonEntity(type, ExampleAddOn.EXTRA_USERS, users);
        addOns.addAddonEntity(type, ExampleAddOn.EXTRA_RECORDS, records);
        addOns.addAddonEntity(type, ExampleAddOn.PAYMENTS, payments);
        ZCTransObject transObj = new ZCTransObject(1L, planNo);
        transObj.setAddonObject(addOns);
        return transObj;
    }

    /**
     * Shorthand for store add-ons, which most tests use.
     */
    private static ZCTransObject account(int planNo, long users, long records, long payments) throws Exception {
        return account(planNo, AddOnType.STORE, users, records, payments);
    }

    @Test
    public void computesLimitsFromThePlanAndStoreAddOns() throws Exception {
        // Plan 3 with 3 extra users, 50 extra records and no payments gives 8 users and 16
        // applications in bucket 0, 150 records in bucket 1 and 400 in bucket 2. The base limit
        // count is 8.
        ZCTransObject transObj = account(3, 3, 50, 0);
        Map<Integer, Map<Integer, Long>> limits = transObj.getLimits();
        assertEquals(Map.of(USERS, 8L, APPLICATIONS, 16L), limits.get(0));
        // records: the add-on replaces the plan value (skipmincount), the custom criteria adds 100
        assertEquals(Map.of(RECORDS, 150L), limits.get(1));
        assertEquals(Map.of(RECORDS, 400L), limits.get(2));
        assertEquals(8, transObj.getPlanEntityGenerator().getBaseLimitCount());
    }

    @Test
    public void basedOnLimitsApplyMinMaxMoreThanAndSkipCalculation() throws Exception {
        // Applications depend on plan and users: plan 1 with no add-ons gives 3, plan 3 with 20
        // extra users gives 30, and plan 4 with 2 extra users gives 99.
        assertEquals(Long.valueOf(3), account(1, 0, 0, 0).getLimits().get(0).get(APPLICATIONS));
        assertEquals(Long.valueOf(30), account(3, 20, 0, 0).getLimits().get(0).get(APPLICATIONS));
        assertEquals(Long.valueOf(99), account(4, 2, 0, 0).getLimits().get(0).get(APPLICATIONS));
        // The trial plan without add-ons gets 3000 records in bucket 1.
        Map<Integer, Map<Integer, Long>> trial = account(2, 0, 0, 0).getLimits();
        assertEquals(Long.valueOf(3000), trial.get(1).get(RECORDS));
        // the trial plan is based on plan 3: its applications rule, on the trial's own users
        assertEquals(Map.of(USERS, 10L, APPLICATIONS, 20L), trial.get(0));
    }

    @Test
    public void otherAddOnsAndFreeLimitsAddToThePlan() throws Exception {
        // Non-store add-ons: users -1 and records 5. The free-limit map is keyed by limit id (1 is
        // users, 2 is applications). The results are users -1, applications 14 and records 2005.
        ZCTransObject transObj = account(3, AddOnType.NON_STORE, -1, 5, 0);
        // a free limit leaves an unlimited (-1) value unlimited
        transObj.getPlanEntityGenerator().setFreeLimit(Map.of(1, 3L, 2, 4L));
        Map<Integer, Map<Integer, Long>> limits = transObj.getLimits();
        assertEquals(Map.of(USERS, -1L, APPLICATIONS, 14L), limits.get(0));
        assertEquals(Map.of(RECORDS, 2005L), limits.get(1));
    }

    @Test
    public void planCriteriaSwitchesToAnotherPlansLimits() throws Exception {
        // On plan 4, 10 extra records give 0 records in bucket 1. With 60, the limits become 60
        // and 400 for records, with 10 users and 30 applications.
        assertEquals(Map.of(RECORDS, 0L), account(4, 0, 10, 0).getLimits().get(1));
        Map<Integer, Map<Integer, Long>> switched = account(4, 0, 60, 0).getLimits();
        assertEquals(Map.of(RECORDS, 60L), switched.get(1));
        assertEquals(Map.of(RECORDS, 400L), switched.get(2));
        assertEquals(Map.of(USERS, 10L, APPLICATIONS, 30L), switched.get(0));
        // An unknown plan number gives null limit details rather than throwing.
        assertNull(PlanMediator.getInstance(99).getLimitDetails(ExampleLimit.USERS));
    }

    @Test
    public void computesFeaturesFromThePlanAddOnsAndCriteria() throws Exception {
        // Plan 3 alone allows only feature 1. One extra user plus one payments add-on allows all
        // three. Plan 4 with 10 extra records allows features 1 and 3.
        assertEquals(Map.of(1, 1, 2, 0, 3, 0), account(3, 0, 0, 0).getFeatures());
        assertEquals(Map.of(1, 1, 2, 1, 3, 1), account(3, 1, 0, 1).getFeatures());
        assertEquals(Map.of(1, 1, 2, 0, 3, 1), account(4, 0, 10, 0).getFeatures());
    }

    @Test
    public void criteriaComparisonsAndFieldMap() {
        // Six "addon" components on id 5 each compare against 3 with a different operator. A
        // seventh, on field "user", is added last.
        PricingCriteria pc = new PricingCriteria(true, 1L);
        for (String operator : new String[]{"-eq", "-gt", "-lt", "-le", "-ge", "-ne"}) {
            pc.addComponent("addon", "5," + operator + ",3");
        }
        pc.addComponent("user", "7,-eq,1");
        StringBuilder results = new StringBuilder();
        // Values 2, 3 and 4 each read the first six components, so the "user" one is never
        // reached. Each value appends six T/F results in insertion order, then a space.
        for (long value = 2; value <= 4; value++) {
            Iterator<PricingCriteria.CriteriaComponent> criteriaItr = pc.getCriteriaItr();
            for (int i = 0; i < 6; i++) {
                results.append(criteriaItr.next().isCompare(value) ? 'T' : 'F');
            }
            results.append(' ');
        }
        assertEquals("FFTTFF TFFTTF FTFFTF ", results.toString());
        // The field map groups component ids under their field names.
        assertEquals(Map.of("addon", List.of(5), "user", List.of(7)), pc.getCriteriaFieldMap());
    }

    @Test
    public void addOnObjectSumsOtherTypesAndFillsTheStoreMap() {
        AddOnObject addOns = new AddOnObject();
        // An empty AddOnObject's store map already holds all three add-on keys at 0.
        assertEquals(Map.of(1, 0L, 2, 0L, 3, 0L), addOns.getAddonMap(AddOnType.STORE));
        addOns.addAddonEntity(AddOnType.STORE, ExampleAddOn.EXTRA_USERS, 5L);
        addOns.addAddonEntity(AddOnType.NON_STORE, ExampleAddOn.EXTRA_USERS, 2L);
        addOns.addAddonEntity(AddOnType.COMPLIMENTARY, ExampleAddOn.EXTRA_USERS, 3L);
        // The other value sums non-store and complimentary (2 + 3 = 5). The full value also adds
        // store (5 + 5 = 10).
        assertEquals(Long.valueOf(5), addOns.getOtherAddonValue(ExampleAddOn.EXTRA_USERS));
        assertEquals(Long.valueOf(10), addOns.getFullAddonValue(ExampleAddOn.EXTRA_USERS));
        // After a -1 non-store entry, the other value reads -1.
        addOns.addAddonEntity(AddOnType.NON_STORE, ExampleAddOn.EXTRA_USERS, -1L);
        assertEquals(Long.valueOf(-1), addOns.getOtherAddonValue(ExampleAddOn.EXTRA_USERS));
    }
}
