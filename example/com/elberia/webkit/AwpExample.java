/*
 * Runs the library twice in one JVM against StandInServer. The first start has no core, so the
 * core is downloaded and unpacked in the background. The second start simulates a new process,
 * finds the core and installs it as the WebView provider, then prints what each step produced.
 */
package com.elberia.webkit;

import android.app.Application;
import android.webkit.WebViewFactory;

import com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import servers.StandInServer;

/**
 * The library as an app uses it, with Robolectric as the app's host and the stand-in servers of
 * stubs/ serving a small core: mvn -B test -Dtest=AwpExample
 */
@RunWith(RobolectricTestRunner.class)
public class AwpExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File awpDir = app.getDir("awp", 0);
        // try-with-resources closes the server at the end, which also clears the JVM proxy
        // properties it set.
        try (StandInServer servers = new StandInServer(AwpHost.coreApk())) {
            System.out.println("First start, core missing: AwpEnvironment.init(context, false)");
            AwpEnvironment.init(AwpHost.newProcess(app), false);
            System.out.println("  start report: " + servers.reports.poll(60, TimeUnit.SECONDS));
            // The apk and core_shared are read only after this wait, because preparing runs on
            // AsyncTask's serial executor.
            AwpHost.awaitPrepareTask();
            System.out.println("  downloaded " + servers.downloads + ": awp_core.apk, " + new File(awpDir, "awp_core.apk").length() + " bytes");
            System.out.println("  the core unpacked " + Arrays.toString(new File(awpDir, "core_shared").list()));

            System.out.println("Next start, a new process: AwpEnvironment.init(context, false)");
            // newProcess clears the AwpEnvironment singleton and WebViewFactory's provider, so
            // this init starts as a fresh process would.
            AwpEnvironment.init(AwpHost.newProcess(app), false);
            System.out.println("  start report: " + servers.reports.poll(60, TimeUnit.SECONDS));
            // sProviderInstance holds the provider this second init installed. A non-null provider
            // of another type makes this assignment throw ClassCastException.
            WebViewChromiumFactoryProvider core = ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
            System.out.println("  WebView provider: " + core);
            AwpEnvironment awp = AwpEnvironment.getInstance();
            System.out.println("  getAwpExtension(webView): " + awp.getAwpExtension(AwpHost.webView(app)));
            System.out.println("  getSharedStatics(): " + awp.getSharedStatics());
            // Reading core.webContentsDebuggingEnabled afterwards shows whether the switch reached
            // the provider.
            awp.setAwpDebuggingEnabled(true);
            System.out.println("  setAwpDebuggingEnabled(true): the core's debugging is " + core.webContentsDebuggingEnabled);
        }
    }
}
