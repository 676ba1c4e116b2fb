/*
 * Plain holder pairing a transaction ID with its item ID.
 */
package net.selroria.xapi.unity;

public class NMPurchaseInfo {
    public String strTransactionId;
    public String strItemID;
}
