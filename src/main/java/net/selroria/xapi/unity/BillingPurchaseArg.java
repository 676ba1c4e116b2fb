/*
 * Plain mutable holder for a purchased item's ID, transaction ID and price.
 */
package net.selroria.xapi.unity;

public class BillingPurchaseArg {
	public String strItemID;
	public String strTransactionID;
	public float fPrice;
}
