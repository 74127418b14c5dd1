package example;

import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.subscription.wrapper.SubscriptionHandler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The example's ServiceIdentifier, whose handler refuses to store a transaction for the zids in
 * UPGRADING with "Upgrade is going on for the account", as the service does while it upgrades one.
 */
public class UpgradeLockServiceIdentifier extends ExampleServiceIdentifier {

    public static final Set<Long> UPGRADING = ConcurrentHashMap.newKeySet();

    @Override
    public SubscriptionHandler getSubscriptionHandler() {
        return new ExampleSubscriptionHandler() {
            @Override
            public void populate(ZCTransObject transObj) {
                if (UPGRADING.contains(transObj.getZid())) {
                    throw new IllegalStateException("Upgrade is going on for the account");
                }
                super.populate(transObj);
            }
        };
    }
}
