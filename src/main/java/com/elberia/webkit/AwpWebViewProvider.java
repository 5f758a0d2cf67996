/*
 * Lets a WebView provider hand out its AwpExtension for getAwpExtension to return.
 */
package com.elberia.webkit;

public interface AwpWebViewProvider {
    AwpExtension getExtension();
}
