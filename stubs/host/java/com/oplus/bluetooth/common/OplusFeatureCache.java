/*
 * Stand-in for the vendor Bluetooth stack's feature cache (stubs/host): the feature registered
 * for the interface of a feature type's DEFAULT, else that DEFAULT.
 */
package com.oplus.bluetooth.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OplusFeatureCache {
    private static final Map<Class<?>, IOplusCommonFeature> FEATURES = new ConcurrentHashMap<>();

    private OplusFeatureCache() {}

    public static void register(Class<? extends IOplusCommonFeature> type, IOplusCommonFeature feature) {
        FEATURES.put(type, feature);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IOplusCommonFeature> T get(T defaultFeature) {
        for (Class<?> type : defaultFeature.getClass().getInterfaces()) {
            IOplusCommonFeature feature = FEATURES.get(type);
            if (feature != null) return (T) feature;
        }
        return defaultFeature;
    }
}
