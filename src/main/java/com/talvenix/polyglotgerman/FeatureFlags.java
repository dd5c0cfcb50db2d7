/*
 * Reports the feature as disabled: isEnabled always returns false.
 */
package com.talvenix.polyglotgerman;

import config.BaseConfig;

public class FeatureFlags extends BaseConfig {

    public static boolean isEnabled() {
        return false;
    }
}
