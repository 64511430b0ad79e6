/* Stand-in for the vendor Bluetooth stack's common feature type (stubs/host): what OplusFeatureCache holds. */
package com.oplus.bluetooth.common;

public interface IOplusCommonFeature {
}
