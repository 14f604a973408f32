// Stand-in for the channel SDK (sign-in, pay, push, analytics): the pay plugin.
package com.u8.sdk.plugin;

import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;

/**
 * Payment. No money changes hands here: every payment is reported as
 * cancelled unless a test marks it as paid.
 */
public class U8Pay {

    private static U8Pay instance;

    private PayParams lastPayParams;
    private boolean paidForTest;

    private U8Pay() {
    }

    public static synchronized U8Pay getInstance() {
        if (instance == null) {
            instance = new U8Pay();
        }
        return instance;
    }

    public void pay(PayParams params) {
        lastPayParams = params;
        U8SDK sdk = U8SDK.getInstance();
        if (paidForTest) {
            sdk.onPayResult(new PayResult(params.getProductId(), params.getOrderID()));
            sdk.onResult(10, "pay success");
        } else {
            sdk.onResult(11, "pay cancelled");
        }
    }

    public PayParams getLastPayParams() {
        return lastPayParams;
    }

    /** Only for tests: makes pay() report success. */
    public void setPaidForTest(boolean paid) {
        this.paidForTest = paid;
    }
}
