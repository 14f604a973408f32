// Stand-in for the channel SDK (sign-in, pay, push, analytics): the init result.
package com.u8.sdk;

/**
 * Result of SDK init.
 */
public class InitResult {

    private final boolean suc;

    public InitResult(boolean suc) {
        this.suc = suc;
    }

    public boolean isSuc() {
        return suc;
    }
}
