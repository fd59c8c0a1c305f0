/**
 * Stand-in for the operator's billing service, which cannot be had here. It charges nothing and
 * answers every purchase unpaid; only a test's own call to setPaid changes that answer.
 */
final class Billing {
	private static boolean paid;

	static void setPaid(boolean value) { paid = value; }

	/** Asks to buy the item; true when it is paid for. */
	static boolean purchase(String item) { return paid; }
}
