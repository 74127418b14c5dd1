/*
 * Checks that the pricing configuration loads into the shared ZCPricingConfig singleton, and how
 * plan lookups and plan queries answer from it. Every test reads the same CREATOR
 * PlanConfigHolder, so the expected counts, plan numbers and store ids hold across the whole
 * class. The last test drives the parser directly with a one-plan XML document, using an anonymous
 * subclass that resolves plans through the ServiceHandler singleton, and expects the parse to fail
 * and leave the holder empty.
 */
package com.zoho.zcpi.service.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.zcpi.pricing.component.Plan;
import com.zoho.zcpi.pricing.constants.PricingConstants.Service;
import com.zoho.zcpi.pricing.entity.CommonPlanEntityImpl;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.pricing.util.PricingConfig;
import com.zoho.zcpi.service.constants.ZCPIConfigUtil;
import com.zoho.zcpi.subscription.tools.StoreTestingTool;

import example.CriteriaServiceHandler;
import example.ExampleServiceHandler.ExampleLimit;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Loading the configuration named in pricinginterface.properties, plan lookups and plan queries.
 */
public class PricingConfigurationTest {

    /**
     * Fetches the holder from the singleton on every call rather than keeping a copy in a field.
     */
    private static PlanConfigHolder holder() {
        return ZCPricingConfig.getInstance().getPlanConfigHolder(Service.CREATOR);
    }

    @Test
    public void loadsTheNamedServiceConfigurationIntoAFrozenHolder() {
        // The configured service handler is the criteria-deciding subclass, so features with
        // custom criteria are decided by its isCriteriaSatisfied.
        assertTrue(ServiceHandler.getInstance() instanceof CriteriaServiceHandler);
        ZCPricingConfig config = ZCPricingConfig.getInstance();
        assertEquals(Arrays.asList(1, 2, 3), config.getFeatureList());
        assertEquals(Arrays.asList(1, 2, 3), config.getLimitList());
        // Limit 1 is sold as add-on 1 and limit 3 as add-on 2; limit 2 has no add-on, so it has no
        // key here.
        assertEquals(Map.of(1, 1, 3, 2), config.getLimitVsAddonMap());
        assertEquals(4, holder().getAllPlanDetails().size());
        assertEquals(3, holder().getAddonMap().size());
        // Once loading is done, registering another service's holder is refused.
        assertThrows(UnsupportedOperationException.class,
            () -> config.addPlanConfigHolder(PlanConfigHolder.getInstance(Service.BOOKINGS)));
        // Plan configs are read-only after loading, so changing the base plan of plan 3 throws.
        assertThrows(RuntimeException.class, () -> holder().getPlanConfig(3).setBasedOnPlanNo(1));
    }

    @Test
    public void looksUpAPlanByNumberAndByStorePlanId() throws Exception {
        // Plan 3 is version "1" with store plan id 103; the reverse lookup from 103 is checked
        // below.
        ServicePlanEntity spe = ServiceHandler.getServiceEntity(Service.CREATOR, 3);
        assertEquals("Standard", spe.getPlanName());
        assertEquals("1", spe.getVersion());
        assertEquals(103, spe.getStorePlanID());
        assertEquals(Long.valueOf(901), spe.getServiceId());
        assertEquals(4, spe.getLimitDetails(ExampleLimit.APPLICATIONS).getMincount());
        assertEquals(Set.of(1, 2), spe.getFeatureMap().keySet());
        assertEquals(Set.of(1, 2, 3), spe.getAddOnMap().keySet());
        assertEquals(Map.of(3, 3), spe.getFeatureAddOnMap());
        assertEquals(Map.of(3, 2), ServiceHandler.getServiceEntity(Service.CREATOR, 4).getFeatureAddOnMap());
        // Store plan id 103 maps back to plan number 3, the same pair that getServiceEntity
        // returns above.
        assertEquals(3, new CommonPlanEntityImpl(Service.CREATOR, 103L).getPlanNo());
        // Trial plan 2 names plan 4 as its paid plan, while a plan that is not a trial answers -1.
        assertEquals(4, holder().getPaidPlanForTrial(2));
        assertEquals(-1, holder().getPaidPlanForTrial(3));
        assertSame(holder().getPlanConfig(4), holder().getPlanConfigFromStore(104));
        // Store ids and plan numbers are separate keys: 104 finds plan 4, but 4 is not a store id.
        assertNull(holder().getPlanConfigFromStore(4));
    }

    @Test
    public void answersPlanQueries() {
        // Versions are string keys: plans 1 to 3 are version "1" and plan 4 alone is version "2".
        assertEquals(Map.of("1", List.of(1, 2, 3), "2", List.of(4)), PricingConfig.getVersionVsPlanMap(Service.CREATOR));
        // A service with no plans gives an empty map, not null.
        assertTrue(PricingConfig.getVersionVsPlanMap(Service.BOOKINGS).isEmpty());
        assertEquals(4, PricingConfig.getAllPlanConfig(Service.CREATOR).size());
        // Plan 4's add-ons are keyed by the store's long add-on ids 5001 and 5002, not by add-on
        // numbers.
        assertEquals(Set.of(5001L, 5002L), PricingConfig.getAddonMapForPlan(4).keySet());
        // Every add-on number appears with a zero count.
        assertEquals(Map.of(1, 0L, 2, 0L, 3, 0L), PricingConfig.getFullAddOnMap());
        assertTrue(PricingConfig.isFreePlan(1));
        assertFalse(PricingConfig.isFreePlan(103));
        assertTrue(PricingConfig.isTrial(Service.CREATOR, 2));
        assertFalse(PricingConfig.isTrial(Service.CREATOR, 3));
        assertEquals("Professional", PricingConfig.getPlanDetails(4).getPlanName());
        // Each entry reads "planNo - name (version)", in plan-number order.
        assertEquals("[\"1 - Free (1)\",\"2 - Trial (1)\",\"3 - Standard (1)\",\"4 - Professional (2)\"]",
            StoreTestingTool.getInstance().getPlanJSONArray(Service.CREATOR).toString());
    }

    @Test
    public void parserFillsDefaultsFeaturesLimitsAddOnsAndExpiry() {
        // The free plan carries store plan id 1 and has the subscription link enabled, while the
        // trial plan does not.
        PlanConfig free = holder().getPlanConfig(1);
        assertEquals(1, free.getStorePlanId());
        assertTrue(free.isSubscriptionLinkEnabled());
        assertFalse(holder().getPlanConfig(2).isSubscriptionLinkEnabled());
        // The default free plan is the very same PlanConfig object as plan 1.
        assertSame(free, holder().getDefaultFree());
        assertEquals(Set.of(1, 3), holder().getPlanConfig(4).getFeatures().keySet());
        // Limit 2 of plan 3 is counted from the users limit in steps of 2, with a ceiling of 30.
        LimitDetails applications = holder().getPlanConfig(3).getLimits().get(2);
        assertSame(ExampleLimit.USERS, applications.getBasedOnLimit());
        assertEquals(2, applications.getBasedOncount());
        assertEquals(30, applications.getMaxCount());
        // Trial plan 2 skips the based-on calculation for limit 3.
        assertTrue(holder().getPlanConfig(2).getLimits().get(3).isSkipBaseOnCalculation());
        assertEquals(12, holder().getPlanConfig(4).getLimits().get(2).getMoreThan());
        // Plans are listed as strings for add-on 5002.
        assertEquals(List.of("3", "4"), holder().getAddOnConfig(5002L).getPlans());
        // Feature 3 is sold as add-ons 2 and 3, matching the per-plan maps above: plan 3 sells it
        // as add-on 3 and plan 4 as add-on 2.
        assertEquals(List.of(2, 3), ZCPricingConfig.getInstance().getFeatureVsAddonMap().get(3));
        // A trial's expiry is a Calendar-field map, here 0 years, 0 months and 15 days; paid plan
        // 3 has no expiry, so it gives null.
        assertEquals(Map.of(Calendar.YEAR, 0, Calendar.MONTH, 0, Calendar.DATE, 15), holder().getPlanConfig(2).getExpiryTime());
        assertNull(holder().getPlanConfig(3).getExpiryTime());
    }

    @Test
    public void featureWithCriteriaReachesThePlanSwitchedOff() throws Exception {
        // Feature 2 on plan 3 reaches the entity with usage mode 0 while still carrying its custom
        // criteria.
        FeatureDetails integrations = ServiceHandler.getServiceEntity(Service.CREATOR, 3).getFeatureMap().get(2);
        assertEquals(0, integrations.getUsageMode());
        assertTrue(integrations.getCriteria().isCustomCriteria());
    }

    @Test
    public void trialPlanWithoutPaidPlanLeavesNoConfiguration() throws Exception {
        // This overridden getPlan resolves each plan number through the ServiceHandler singleton,
        // so the parser can run outside the normal loading path.
        ZCPricingParserWapper parser = new ZCPricingParserWapper() {
            @Override
            protected Plan getPlan(Service service, int planNo) {
                return ServiceHandler.getInstance().getPlan(planNo);
            }
        };
        // The single plan is a trial with no paid plan number, which the parser rejects.
        Element plans = ZCPIConfigUtil.getDocumentBuilder().parse(new ByteArrayInputStream(
            "<plans><plan id=\"2\" name=\"Trial\" type=\"trial\" version=\"1\"/></plans>".getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement();
        PlanConfigHolder planHolder = PlanConfigHolder.getInstance(Service.CREATOR);
        // The parse fails as a whole, and the later check shows that no plan reached the holder.
        Exception e = assertThrows(Exception.class, () -> parser.fillPlanConfig(planHolder, plans));
        // Only the start of the message is fixed, so text appended after the plan number does not
        // break the test.
        assertTrue(e.getMessage().startsWith("Trial plan configured without paidplan number : 2"));
        assertTrue(planHolder.getAllPlanDetails().isEmpty());
    }
}
