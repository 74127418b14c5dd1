/*
 * Decides custom criteria from the limit's criteria when a limit is given, and otherwise from the
 * feature's, parsing each component's left value as an add-on number that is looked up in
 * addOnObj.
 */
package example;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PricingCriteria;

import java.util.Iterator;
import java.util.Map;

/**
 * The example's ServiceHandler with a decision on custom criteria: satisfied when every "addon"
 * component holds for the account's store add-on values.
 */
public class CriteriaServiceHandler extends ExampleServiceHandler {

    @Override
    public boolean isCriteriaSatisfied(PlanConfig planConfig, PricingConstants.PlanPeriod planPeriod,
        LimitDetails limitDetails, FeatureDetails featureDetails, Map<Integer, Long> addOnObj) {
        // When limitDetails is null, featureDetails must not be null, or this line throws.
        PricingCriteria pc = limitDetails != null ? limitDetails.getCriteria() : featureDetails.getCriteria();
        Iterator<PricingCriteria.CriteriaComponent> criteriaItr = pc.getCriteriaItr();
        while (criteriaItr.hasNext()) {
            PricingCriteria.CriteriaComponent cc = criteriaItr.next();
            // A left value that is not an integer throws NumberFormatException instead of
            // answering false.
            Long value = addOnObj.get(Integer.parseInt(cc.getLeftValue()));
            // An add-on absent from the account fails the whole criteria, and criteria with no
            // components are satisfied.
            if (value == null || !cc.isCompare(value)) {
                return false;
            }
        }
        return true;
    }
}
