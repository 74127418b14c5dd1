/*
 * Tells the library which subscription service this is (CREATOR) and which handler serves it.
 * Errors and downgrades only go to java.util.logging. Feature and max-limit maps are always empty.
 * Each handler it returns is new, but accounts live in a static map, so all handlers see the same
 * state.
 */
package example;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.subscription.wrapper.ServiceIdentifierWrapper;
import com.zoho.zcpi.subscription.wrapper.SubscriptionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The calling service's ServiceIdentifier, named in conf/pricinginterface.properties. Errors and
 * downgrades are only logged.
 */
public class ExampleServiceIdentifier extends ServiceIdentifierWrapper {

    private static final Logger LOGGER = Logger.getLogger(ExampleServiceIdentifier.class.getName());

    @Override
    public PricingConstants.SubscriptionService getSubscriptionService() {
        return PricingConstants.SubscriptionService.CREATOR;
    }

    @Override
    public SubscriptionHandler getSubscriptionHandler() {
        // A new handler is built on each call. No state is lost, because
        // ExampleSubscriptionHandler keeps its accounts in a static map.
        return new ExampleSubscriptionHandler();
    }

    @Override
    public void sendException(String note, String instance, String errorType, Exception exp) {
        LOGGER.log(Level.SEVERE, note + " : " + instance + " : " + errorType, exp);
    }

    @Override
    public void downgradeTracking(PricingConstants.SubscriptionMode mode, String instance, String features) {
        // The three array entries fill placeholders {0}, {1} and {2} in order.
        LOGGER.log(Level.INFO, "DOWNGRADE : {0} : {1} : {2}", new Object[]{mode, instance, features});
    }

    @Override
    public Map<Integer, Integer> getFeatureMap() {
        // Each call returns a new, empty, mutable map.
        return new HashMap<>();
    }

    @Override
    public Map<Integer, Map<Integer, Long>> getMaxLimitMap() {
        return new HashMap<>();
    }
}
