/*
 * Describes the example service's pricing model to the library as four enums: plans, limits,
 * features and add-ons. Each override returns every constant of one enum, and getService ties the
 * handler to CREATOR. Plan numbers, limit keys, feature ids and add-on keys are the integers that
 * the computed maps and the tests use.
 */
package example;

import com.zoho.zcpi.pricing.component.Plan;
import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.component.PlanFeature;
import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.service.wrapper.ServiceHandlerWrapper;

/**
 * The calling service's ServiceHandler: its plans, limits, features and add-ons. Named in
 * conf/pricinginterface.properties; its plan configuration is read from conf/creator.
 */
public class ExampleServiceHandler extends ServiceHandlerWrapper {

    /**
     * Plan numbers 1 to 4 are what ZCTransObject takes: new ZCTransObject(zid, 3) means STANDARD.
     */
    public enum ExamplePlan implements Plan {
        FREE(1), TRIAL(2), STANDARD(3), PROFESSIONAL(4);

        private int planNo;

        ExamplePlan(int planNo) {
            this.planNo = planNo;
        }

        public int getPlanNo() {
            return planNo;
        }
    }

    /**
     * Limit id (as in the XML), limit key (as in the computed maps) and bucket type.
     */
    public enum ExampleLimit implements PlanLimit {
        /**
         * The limit id and the key differ: USERS has id 1 but appears under key 11 in the computed
         * limits. In the tests, bucket type 0 limits appear under outer key 0, and RECORDS (bucket
         * 3) appears under both outer keys 1 and 2.
         */
        USERS(1, 11, 0), APPLICATIONS(2, 12, 0), RECORDS(3, 13, 3);

        private int limitId;
        private int limitKey;
        private int bucketType;

        ExampleLimit(int limitId, int limitKey, int bucketType) {
            this.limitId = limitId;
            this.limitKey = limitKey;
            this.bucketType = bucketType;
        }

        public int getLimitId() {
            return limitId;
        }

        public int getLimitKey() {
            return limitKey;
        }

        public int getBucketType() {
            return bucketType;
        }
    }

    /**
     * Feature ids 1 to 3 are the keys of the computed feature map, whose values are 1 for allowed
     * and 0 for denied.
     */
    public enum ExampleFeature implements PlanFeature {
        REPORTS(1, "Reports"), INTEGRATIONS(2, "Integrations"), PAYMENTS(3, "Payments");

        private int featureId;
        private String name;

        ExampleFeature(int featureId, String name) {
            this.featureId = featureId;
            this.name = name;
        }

        public int getFeatureId() {
            return featureId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The key of an add-on is its key in AddOnObject's maps. The link name and display name are
     * separate strings.
     */
    public enum ExampleAddOn implements PlanAddOn {
        EXTRA_USERS(1, "extrausers", "Extra Users"), EXTRA_RECORDS(2, "extrarecords", "Extra Records"),
        PAYMENTS(3, "payments", "Payments");

        private int key;
        private String linkName;
        private String displayName;

        ExampleAddOn(int key, String linkName, String displayName) {
            this.key = key;
            this.linkName = linkName;
            this.displayName = displayName;
        }

        public int getKey() {
            return key;
        }

        public String getLinkName() {
            return linkName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * values() builds a new array on each call, so callers cannot alter the enum's order.
     */
    @Override
    public PlanLimit[] getLimits() {
        return ExampleLimit.values();
    }

    @Override
    public PlanAddOn[] getAddOn() {
        return ExampleAddOn.values();
    }

    @Override
    public PlanFeature[] getFeatures() {
        return ExampleFeature.values();
    }

    /**
     * CREATOR links this handler to store service id 901.
     */
    @Override
    public PricingConstants.Service getService() {
        return PricingConstants.Service.CREATOR;
    }

    /**
     * Returns all four plans, including FREE, in declaration order.
     */
    @Override
    public Plan[] getPlan() {
        return ExamplePlan.values();
    }
}
