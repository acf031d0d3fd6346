// Stand-in for the SDK interface kd.sdk.tmc.mon.extpoint.mobile.IMobileSecondaryDevCard: the card extension point.
package kd.sdk.tmc.mon.extpoint.mobile;

import java.util.Map;

/**
 * An extension that adjusts the permission items of the mobile cards.
 */
public interface IMobileSecondaryDevCard {

    /** The card form id to permission item map to use, or null to keep the given one. */
    Map<String, String> adjustCardPerm(Map<String, String> cardPerm);
}
