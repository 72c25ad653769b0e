/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid for
 * every item: nothing is owned and no payment is taken. Only a test's own call to markBought may
 * change that for one item.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore
{
	private static final Set<String> bought = new HashSet<String>();

	/** For tests only: the store then reports this item as paid for. */
	public static void markBought(String itemId)
	{
		bought.add(itemId);
	}

	public static boolean isOwned(String itemId)
	{
		return bought.contains(itemId);
	}

	/** Asks the store to take the payment for an item; true when it did. */
	public static boolean requestPayment(String itemId)
	{
		return bought.contains(itemId);
	}
}
