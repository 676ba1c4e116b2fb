/*
 * Numeric failure codes 1 to 5 for purchase, consume, pending-transaction, initialization and SKU
 * query; the fields are static but not final.
 */
package net.selroria.purchase;

public class PurchaseErrorCode {
	public static int 	ERROR_PURCHASE_PURCHASE_FAIL = 1;
	public static int 	ERROR_PURCHASE_CONSUME_FAIL = 2;
	public static int 	ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL = 3;
	public static int 	ERROR_PURCHASE_INITIALIZE_FAIL = 4;
	public static int 	ERROR_PURCHASE_QUERY_SKU_FAIL = 5;
}
