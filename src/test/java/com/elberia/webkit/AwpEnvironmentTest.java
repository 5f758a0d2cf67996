/*
 * Robolectric tests of AwpEnvironment.init against StandInServer, where each test begins as a
 * fresh process. Tests either let init download the core or write the core files directly with
 * placeCore. They then check the files left in the app's awp dir, the requests and start reports
 * the server received, and the WebView provider installed in WebViewFactory. Background
 * preparation runs on AsyncTask's serial executor, so file assertions come after awaitPrepareTask.
 */
package com.elberia.webkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.webkit.WebView;
import android.webkit.WebViewFactory;

import com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import servers.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AwpEnvironmentTest {
    private Application app;
    private Context context;
    /**
     * awpDir is the app's "awp" dir, and core is the apk path inside it; both are set again before
     * every test.
     */
    private File awpDir;
    private File core;

    /**
     * AwpHost.newProcess nulls AwpEnvironment.instance and WebViewFactory.sProviderInstance, so no
     * test sees the singleton or provider left by an earlier one.
     */
    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        context = AwpHost.newProcess(app);
        awpDir = app.getDir("awp", 0);
        core = new File(awpDir, "awp_core.apk");
    }

    /**
     * The library files hold their own names as bytes, so each is non-empty. With withLibraries
     * false, core_shared exists but is empty, and coreWithoutItsLibrariesIsNotInstalled relies on
     * that.
     */
    private void placeCore(boolean withLibraries) throws Exception {
        Files.write(core.toPath(), AwpHost.coreApk());
        new File(awpDir, "core_shared").mkdirs();
        for (String library : withLibraries ? AwpHost.CORE_LIBRARIES : new String[0]) {
            Files.write(new File(awpDir, "core_shared/" + library).toPath(), library.getBytes("UTF-8"));
        }
    }

    /**
     * Null means no provider has been installed since the last newProcess.
     */
    private static Object installedProvider() {
        return ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
    }

    /**
     * poll returns null after 60 s, so a missing report fails this assertion instead of failing
     * inside the JSON parse.
     */
    private static JSONObject awaitReport(StandInServer server) throws Exception {
        String report = server.reports.poll(60, TimeUnit.SECONDS);
        assertTrue("no start report", report != null);
        return new JSONObject(report);
    }

    /**
     * Leftovers from an earlier run are set up first: half a download in awp_core.apk.tmp, a stale
     * core_private dex and a cookies.lock. Mounted storage plus the write permission enable the
     * external copy.
     */
    @Test
    public void firstStartDownloadsAndPreparesTheCore() throws Exception {
        byte[] served = AwpHost.coreApk();
        File oldDex = new File(awpDir, "core_private/awp_core.dex");
        File cookiesLock = new File(app.getFilesDir(), "cookies.lock");
        Files.write(new File(awpDir, "awp_core.apk.tmp").toPath(), Arrays.copyOf(served, served.length / 2));
        oldDex.getParentFile().mkdirs();
        Files.write(oldDex.toPath(), new byte[] {1});
        Files.write(cookiesLock.toPath(), new byte[] {1});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        try (StandInServer server = new StandInServer(served)) {
            AwpEnvironment.init(context, false);
            AwpHost.awaitPrepareTask();

            // The library follows the 302 from /jump/ itself, so exactly two requests arrive: the
            // jump, then the apk.
            assertEquals(2, server.downloads.size());
            assertTrue(server.downloads.get(0).startsWith("/jump/"));
            assertEquals("/awp_core.apk", server.downloads.get(1));
        }
        // Whether the .tmp half was resumed or the core was fetched whole, the result must equal
        // the served bytes exactly.
        assertArrayEquals(served, Files.readAllBytes(core.toPath()));
        assertFalse(oldDex.exists());
        assertFalse(cookiesLock.exists());
        for (String library : AwpHost.CORE_LIBRARIES) {
            assertTrue(library, new File(awpDir, "core_shared/" + library).length() > 0);
        }
        // The external copy sits under awp/64 or awp/32 depending on the process's bitness.
        File external = new File(Environment.getExternalStorageDirectory(), (Process.is64Bit() ? "awp/64" : "awp/32") + "/awp_core.apk");
        assertArrayEquals(served, Files.readAllBytes(external.toPath()));
        // Downloading and unpacking do not install the provider in the process that downloaded.
        assertNull(installedProvider());
    }

    /**
     * With no core, the server answers the apk request with 404. The .tmp file must keep its half,
     * and no core file may appear.
     */
    @Test
    public void failedDownloadKeepsItsPartAndAWholeAnswerReplacesIt() throws Exception {
        byte[] served = AwpHost.coreApk();
        File partial = new File(awpDir, "awp_core.apk.tmp");
        Files.write(partial.toPath(), Arrays.copyOf(served, served.length / 2));
        try (StandInServer server = new StandInServer(null)) {
            AwpEnvironment.init(context, false);
            AwpHost.awaitPrepareTask();
        }
        assertFalse(core.exists());
        assertEquals(served.length / 2, partial.length());

        try (StandInServer server = new StandInServer(served)) {
            // The server now ignores Range and sends 200 with the whole core. If a 300-byte core
            // were appended to the 150-byte part, the file would hold 450 bytes, so exact equality
            // shows the part was replaced.
            server.rangeIgnored = true;
            AwpEnvironment.init(AwpHost.newProcess(app), false);
            AwpHost.awaitPrepareTask();
        }
        assertArrayEquals(served, Files.readAllBytes(core.toPath()));
    }

    /**
     * External storage is mounted but WRITE_EXTERNAL_STORAGE is never granted, so no awp dir may
     * appear there.
     */
    @Test
    public void wifiOnlyDownloadsOnlyOnWifiAndCopiesOnlyWithPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (StandInServer server = new StandInServer(AwpHost.coreApk())) {
            // Wi-Fi-only mode, before the shadow reports Wi-Fi connected, makes no requests at
            // all.
            AwpEnvironment.init(context, true);
            AwpHost.awaitPrepareTask();
            assertTrue(server.downloads.isEmpty());
            assertFalse(core.exists());

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The shadow now reports Wi-Fi as connected, so a new process's init must download the
            // core.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            AwpEnvironment.init(AwpHost.newProcess(app), true);
            AwpHost.awaitPrepareTask();
            assertEquals(2, server.downloads.size());
            assertTrue(core.length() > 0);
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), "awp").exists());
    }

    @Test
    public void everyStartReportsItsState() throws Exception {
        // AWPSDKAppID is put into the application's manifest metadata through the shadow package
        // manager, so the report's awp-appid can be checked.
        Bundle metaData = new Bundle();
        metaData.putString("AWPSDKAppID", "app-42");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        try (StandInServer server = new StandInServer(AwpHost.coreApk())) {
            AwpEnvironment.init(context, true);
            JSONObject report = awaitReport(server);
            assertEquals(app.getPackageName(), report.getString("awp-packagename"));
            assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), report.getString("awp-appname"));
            assertEquals("app-42", report.getString("awp-appid"));
            assertEquals(AwpVersion.getAwpVersion(), report.getString("awp-version"));
            // With no core present, the state is 1. The report still arrives although Wi-Fi-only
            // mode blocks the download.
            assertEquals(1, report.getInt("awp-state"));
            // Waiting here keeps the first start's background task from running while placeCore
            // writes the files.
            AwpHost.awaitPrepareTask();

            placeCore(true);
            AwpEnvironment.init(AwpHost.newProcess(app), false);
            // Once the core and its libraries are present, a new start reports state 0.
            assertEquals(0, awaitReport(server).getInt("awp-state"));
        }
    }

    @Test
    public void startWithTheCorePresentInstallsItAndHandsOutItsParts() throws Exception {
        placeCore(true);
        // No awaitPrepareTask precedes the checks, so the provider must already be installed when
        // init returns.
        AwpEnvironment environment = AwpEnvironment.init(context, false);

        WebViewChromiumFactoryProvider installed = (WebViewChromiumFactoryProvider) installedProvider();
        assertSame(environment, AwpEnvironment.getInstance());
        assertSame(installed.sharedStatics, environment.getSharedStatics());
        environment.setAwpDebuggingEnabled(true);
        assertTrue(installed.webContentsDebuggingEnabled);

        WebView webView = AwpHost.webView(app);
        AwpWebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
        // Only a WebView whose mProvider was made by the installed factory yields an extension. A
        // plain WebView and null both give null.
        assertSame(provider.getExtension(), environment.getAwpExtension(webView));
        assertNull(environment.getAwpExtension(new WebView(app)));
        assertNull(environment.getAwpExtension(null));
    }

    @Test
    public void coreWithoutItsLibrariesIsNotInstalled() throws Exception {
        // The apk is present but core_shared is empty.
        placeCore(false);
        AwpEnvironment environment = AwpEnvironment.init(context, false);
        AwpHost.awaitPrepareTask();

        assertNull(installedProvider());
        assertNull(environment.getSharedStatics());
    }

    @Test
    public void misuseThrows() {
        // @Before has nulled the singleton, so getInstance fails before any init. init also
        // rejects a null context.
        assertThrows(RuntimeException.class, AwpEnvironment::getInstance);
        assertThrows(RuntimeException.class, () -> AwpEnvironment.init(null, false));
    }
}
