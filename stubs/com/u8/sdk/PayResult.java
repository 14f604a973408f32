// Stand-in for the channel SDK (sign-in, pay, push, analytics): the pay result.
package com.u8.sdk;

/**
 * Result of a successful payment.
 */
public class PayResult {

    private final String productID;
    private final String orderID;

    public PayResult(String productID, String orderID) {
        this.productID = productID;
        this.orderID = orderID;
    }

    public String getProductID() {
        return productID;
    }

    public String getOrderID() {
        return orderID;
    }
}
