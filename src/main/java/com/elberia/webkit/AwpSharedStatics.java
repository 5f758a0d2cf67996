/*
 * Marker type for the core's shared statics; it declares no methods.
 */
package com.elberia.webkit;

public interface AwpSharedStatics {
}
