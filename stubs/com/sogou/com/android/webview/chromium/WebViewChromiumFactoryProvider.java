// Stand-in for the WebView core (awp_core.apk), a renderer that is not rebuilt here: AwpEnvironment
// creates this class by name once the core's dex is injected. Like the real core, it unpacks the
// native libraries (the .so entries of app_awp/awp_core.apk) into app_awp/core_shared, hands out
// its AwpSharedStatics and the AwpExtension of each WebView it makes, and keeps the debugging switch.
// The other provider methods return null.
package com.sogou.com.android.webview.chromium;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ServiceWorkerController;
import android.webkit.TokenBindingService;
import android.webkit.TracingController;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;

import com.elberia.webkit.AwpExtension;
import com.elberia.webkit.AwpSharedStatics;
import com.elberia.webkit.AwpWebViewProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WebViewChromiumFactoryProvider implements WebViewFactoryProvider {
    public final AwpSharedStatics sharedStatics = new AwpSharedStatics() {
    };
    public boolean webContentsDebuggingEnabled;

    public WebViewChromiumFactoryProvider(Context context, boolean unused) throws IOException {
        File awpDir = context.getDir("awp", 0);
        File sharedDir = new File(awpDir, "core_shared");
        sharedDir.mkdirs();
        try (ZipFile core = new ZipFile(new File(awpDir, "awp_core.apk"))) {
            for (ZipEntry entry : Collections.list(core.entries())) {
                if (entry.getName().endsWith(".so")) {
                    File library = new File(sharedDir, new File(entry.getName()).getName());
                    Files.copy(core.getInputStream(entry), library.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public AwpSharedStatics getSharedStatics() {
        return sharedStatics;
    }

    public void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebuggingEnabled = enabled;
    }

    @Override
    public WebViewProvider createWebView(WebView webView, WebView.PrivateAccess privateAccess) {
        final AwpExtension extension = new AwpExtension() {
        };
        return (WebViewProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewProvider.class, AwpWebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getExtension") ? extension : null);
    }

    @Override
    public Statics getStatics() {
        return null;
    }

    @Override
    public GeolocationPermissions getGeolocationPermissions() {
        return null;
    }

    @Override
    public CookieManager getCookieManager() {
        return null;
    }

    @Override
    public TokenBindingService getTokenBindingService() {
        return null;
    }

    @Override
    public TracingController getTracingController() {
        return null;
    }

    @Override
    public ServiceWorkerController getServiceWorkerController() {
        return null;
    }

    @Override
    public WebIconDatabase getWebIconDatabase() {
        return null;
    }

    @Override
    public WebStorage getWebStorage() {
        return null;
    }

    @Override
    public WebViewDatabase getWebViewDatabase(Context context) {
        return null;
    }

    @Override
    public ClassLoader getWebViewClassLoader() {
        return null;
    }
}
