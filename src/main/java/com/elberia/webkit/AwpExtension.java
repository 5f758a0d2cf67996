/*
 * Marker type for a WebView's extension object; it declares no methods.
 */
package com.elberia.webkit;

public interface AwpExtension {
}
