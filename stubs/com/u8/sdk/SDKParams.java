// Stand-in for the channel SDK (sign-in, pay, push, analytics): the SDK parameters.
package com.u8.sdk;

import java.util.Properties;

/**
 * Key/value parameters of the SDK, read from developer_config.properties.
 */
public class SDKParams extends Properties {

    /** Returns the value for the key, or null when absent. */
    public String getString(String key) {
        return getProperty(key);
    }
}
