package com.elberia.webkit;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.util.ReflectionHelpers;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part that Robolectric lacks, done by the tests and the example as a device does it.
 */
public final class AwpHost {
    public static final String[] CORE_LIBRARIES = {"libsogouwebview.so", "libsogouwebview_plat_support.so"};

    /**
     * A new process: no AwpEnvironment, no WebView provider, and an app class loader that is a
     * PathClassLoader whose parent is the application's loader.
     */
    public static Context newProcess(Application app) {
        // Clears what an earlier test left in both statics.
        ReflectionHelpers.setStaticField(AwpEnvironment.class, "instance", null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        final ClassLoader loader = new PathClassLoader(app.getFilesDir().getPath(), app.getClassLoader());
        return new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                // Callers asking this context for a class loader get the PathClassLoader.
                return loader;
            }
        };
    }

    /**
     * A WebView whose provider the installed factory made, as a device's WebView asks for it.
     */
    public static WebView webView(Context context) {
        WebView webView = new WebView(context);
        // Null unless a provider was installed after newProcess; the next line then throws
        // NullPointerException.
        WebViewFactoryProvider factory = ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
        ReflectionHelpers.setField(webView, "mProvider", factory.createWebView(webView, null));
        return webView;
    }

    /**
     * Waits until the prepare task has run: the serial executor runs AsyncTasks in order.
     */
    public static void awaitPrepareTask() throws Exception {
        // Tasks on the serial executor run in order, so once this empty task is done the earlier
        // prepare task is too; get gives up with TimeoutException after 60 seconds.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(60, TimeUnit.SECONDS);
    }

    /**
     * A small core apk: a zip holding the two native libraries.
     */
    public static byte[] coreApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String library : CORE_LIBRARIES) {
                zip.putNextEntry(new ZipEntry("lib/arm64-v8a/" + library));
                zip.write(("stand-in " + library).getBytes("UTF-8"));
            }
        }
        // Taken after the try block closes the zip, which writes its central directory.
        return bytes.toByteArray();
    }
}
