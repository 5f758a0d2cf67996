/*
 * Replaces the platform WebView implementation with a separately delivered core package at
 * startup, and reports the outcome to a remote endpoint. init creates one instance and getInstance
 * returns it. The constructor checks for the core APK and two native libraries under the app's
 * private "awp" directory. When all three are present, it prepends the APK's dex elements to the
 * app class loader and installs a reflectively built provider into WebViewFactory. When they are
 * absent, it starts a background task that downloads the APK (resuming a partial temp file),
 * injects it and copies it to external storage; every constructor path ends by posting a state
 * code on a new thread.
 */
package com.elberia.webkit;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class AwpEnvironment {
    /**
     * Kept for the instance's lifetime and used for directories, package data, connectivity and
     * the class loader that receives the core's dex elements.
     */
    Context context;
    /**
     * When true, downloadCore returns false unless Wi-Fi reports connected.
     */
    private boolean wifiOnly;
    /**
     * Provider built from the core and written into WebViewFactory.sProviderInstance; it stays
     * null when the core was not ready at construction, and the constructor's catch resets it to
     * null when loading fails.
     */
    private Object provider;
    /**
     * Set only after dex injection succeeds in the constructor; while it is null, getSharedStatics
     * and setAwpDebuggingEnabled fail inside their try blocks and do nothing.
     */
    private Class<?> providerClass = null;
    /**
     * Value of the "AWPSDKAppID" manifest meta-data entry, or empty when it cannot be read; it is
     * sent in the startup report.
     */
    String appId;
    private AwpEnvironment.AwpCorePrepareTask prepareTask;
    /**
     * Reflective method handles, resolved on first use and reused afterwards.
     */
    private Method getSharedStaticsMethod;
    private Method setDebuggingMethod;

    public static AwpEnvironment getInstance() {
        // getInstance throws rather than creating an instance, so init must have run with a
        // Context first.
        if (instance == null) {
            throw new RuntimeException("FATAL: Please init AwpEnvironment firstly!");
        }
        return instance;
    }

    public static AwpEnvironment init(Context context, boolean wifiOnly) {
        if (context == null) {
            throw new RuntimeException("FATAL: AWP needs a valid Context!");
        }

        // A second init returns the existing instance and ignores its arguments, including a
        // different wifiOnly flag.
        if (null != instance) {
            return instance;

        }
        instance = new AwpEnvironment(context, wifiOnly);
        return instance;
    }

    private AwpEnvironment(Context context, boolean wifiOnly) {
        this.context = context;
        this.wifiOnly = wifiOnly;

        // startup state: 0 loaded, 1 core missing, 2 injection failed, -1 error
        int state = -1;
        try {
            try {
                try {
                    // metaData is null when the manifest declares no meta-data, so the chained
                    // getString throws and the catch falls back to an empty ID.
                    appId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AWPSDKAppID");
                } catch (Exception e) {
                    appId = "";
                }

                File coreFile = new File(getAwpDir(), "awp_core.apk");
                // File.length() is 0 for missing files, so this one test covers both absent and
                // empty files; all three must be non-empty before the core is loaded
                // synchronously.
                boolean ready = coreFile.length() != 0 && (new File(getCoreSharedDir(), "libsogouwebview.so").length() != 0) && (new File(getCoreSharedDir(), "libsogouwebview_plat_support.so").length() != 0);

                if (ready) {
                    // WebViewFactory keeps its provider in a static field, and this start writes
                    // that field directly with the core's provider.
                    Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                    Field instanceField = factoryClass.getDeclaredField("sProviderInstance");
                    instanceField.setAccessible(true);

                    String coreApkPath = getAwpDir().getAbsolutePath() + File.separator + "awp_core.apk";
                    String coreDexPath = getCorePrivateDir().getAbsolutePath();
                    // Injection must come before Class.forName on the provider class, because that
                    // class resolves only once the core's dex elements sit in the app loader's
                    // path list.
                    if (injectDexElements(coreApkPath, coreDexPath, context)) {
                        providerClass = Class.forName("com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider");
                        Constructor<?> providerConstructor = providerClass.getConstructor(Context.class, boolean.class);
                        provider = providerConstructor.newInstance(context, true);
                        instanceField.set(null, provider);
                        // On Lollipop and later, the factory's cached package info is also set to
                        // the host app's own PackageInfo, obtained through AppGlobals.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
                            Application app = (Application) appGlobals.getMethod("getInitialApplication").invoke(null);

                            String pkgName = app.getPackageName();

                            Field infoField = factoryClass.getDeclaredField("sPackageInfo");
                            infoField.setAccessible(true);
                            infoField.set(null, app.getPackageManager().getPackageInfo(pkgName, 0));
                        }
                        state = 0;
                    } else {
                        // Returning from inside the try still runs the finally, so failure code 2
                        // is reported.
                        state = 2;
                        return;
                    }
                } else {
                    state = 1;
                    // Since provider is not set on this path, WebViewFactory is left untouched by
                    // this start and the core is fetched asynchronously.
                    if (prepareTask == null) {
                        prepareTask = new AwpEnvironment.AwpCorePrepareTask();
                    }
                    // prepareTask is always null in a freshly built instance, so each instance
                    // creates and executes its own single-use task.
                    prepareTask.execute();
                    return;
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                // Exceptions and link errors while loading are printed and swallowed; clearing
                // provider leaves the instance without a core.
                e.printStackTrace();
                provider = null;
                state = -1;
            }
        } catch (Throwable e) {
            // Any other Throwable is recorded as -1 and rethrown so init fails; the finally block
            // still posts the state code before the exception leaves.
            state = -1;
            throw e;
        } finally {
            // report the startup state
            new Thread(new AwpEnvironment.AwpStartStateHandler(state)).start();
        }
    }

    /**
     * Singleton holder; init assigns it once and nothing clears it.
     */
    private static AwpEnvironment instance = null;

    public final AwpExtension getAwpExtension(WebView webView) {
        try {
            // Returns null below Jelly Bean, for a null view, and on any reflective or cast
            // failure, for example when the view's mProvider is not an AwpWebViewProvider.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return null;
            }
            if (null == webView) {
                return null;
            }
            Class<?> webViewClass = Class.forName("android.webkit.WebView");

            Field providerField = webViewClass.getDeclaredField("mProvider");
            providerField.setAccessible(true);

            AwpWebViewProvider provider = (AwpWebViewProvider) providerField.get(webView);
            if (null == provider) {
                return null;
            } else {
                return provider.getExtension();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public final AwpSharedStatics getSharedStatics() {
        try {
            if (null == getSharedStaticsMethod) {
                // If the core never loaded, providerClass is null; the resulting
                // NullPointerException is caught and null is returned.
                getSharedStaticsMethod = providerClass.getMethod("getSharedStatics");
            }

            return (AwpSharedStatics) getSharedStaticsMethod.invoke(provider);
        } catch (Exception e) {
        }
        return null;
    }

    public final void setAwpDebuggingEnabled(boolean enabled) {
        try {
            if (null == setDebuggingMethod) {
                // Same pattern: without a loaded core, the call has no effect.
                setDebuggingMethod = providerClass.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            }
            setDebuggingMethod.invoke(provider, enabled);
        } catch (Exception e) {
        }
    }

    final File getAwpDir() {
        assert context != null;
        // getDir creates the "awp" directory if needed, so callers can assume it exists.
        return context.getDir("awp", Context.MODE_PRIVATE);
    }

    final File getCorePrivateDir() {
        File privateDir = new File(getAwpDir(), "core_private");
        if (!privateDir.exists()) {
            // The mkdir result is not checked; the parent already exists because getAwpDir creates
            // it.
            privateDir.mkdir();
        }

        return privateDir;
    }

    private File getCoreSharedDir() {
        File sharedDir = new File(getAwpDir(), "core_shared");
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }
        return sharedDir;
    }

    final boolean hasPermission(String permission) {
        // True when either the calling process or this app holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void copyFile(File src, File dst) throws IOException {
        // FileOutputStream truncates dst first; try-with-resources closes both streams even when
        // read or write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the Wi-Fi network entry; a null entry, a disconnected state, or any exception
            // (such as a SecurityException without network-state permission) counts as no Wi-Fi.
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null == info) {
                return false;
            }
            if (info.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads into "awp_core.apk.tmp" and, only on a 200 or 206 response read to the end,
     * replaces "awp_core.apk" with it; returns false on other statuses, network errors or a failed
     * Wi-Fi check.
     */
    final boolean downloadCore() {
        if (wifiOnly && !isWifiConnected()) {
            return false;
        }

        // Chooses one of two fixed download addresses depending on whether the process runs as
        // 64-bit.
        String url = is64BitRuntime(context) ? "http://download.example/jump/eDS4GK" : "http://download.example/jump/KS4SaP";
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile out = null;
        try {
            // The temp file is kept between attempts, and its length becomes the resume offset.
            File tempFile = new File(getAwpDir(), "awp_core.apk.tmp");
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            // Example: a temp file already holding 1000 bytes sends "Range: bytes=1000-", while a
            // new empty file sends "bytes=0-".
            long fileLength = tempFile.length();
            // At most 21 requests: each 302 reply is followed by reconnecting to its Location
            // header, and any other status ends the loop. After 21 consecutive 302s the status is
            // still 302, which leads to the false return below.
            for (int redirects = 0; redirects <= 20; redirects++) {
                //手动处理跳转重定向
                if (conn == null) {
                    conn = openConnection(url);
                } else {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = openConnection(location);
                }
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Automatic following is off; the loop handles 302s itself and sets these headers
                // again on every new connection.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Referer", url);
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; zh-cn;) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                    break;
                }
            }

            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                is = conn.getInputStream();
                byte[] buffer = new byte[16384];
                // Mode "rwd" writes file content synchronously to storage on each write.
                out = new RandomAccessFile(tempFile, "rwd");
                // A 200 means the server sent the whole file regardless of the Range, so the temp
                // file is truncated and writing restarts at offset 0; on 206, writing continues at
                // the existing length.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    out.setLength(0);
                    fileLength = 0;
                }
                out.seek(fileLength);
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } else {
                return false;
            }
            File coreFile = new File(getAwpDir(), "awp_core.apk");
            // The old core is removed first so renameTo can take its name; the rename result
            // becomes the method's result.
            if (coreFile.exists()) {
                coreFile.delete();
            }
            return tempFile.renameTo(coreFile);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {

            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {

            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {

            }
            // Runs on every exit: an empty core file is removed, while the temp file is kept for a
            // later resume.
            try {
                File coreFile = new File(getAwpDir(), "awp_core.apk");
                if (coreFile.length() == 0) {
                    coreFile.delete();
                }
            } catch (Exception e) {

            }
        }
    }

    static HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        //处理为https方式
        if (url.getProtocol().equals("http")) {
            // Both branches return the same connection object; for an https URL it is an
            // HttpsURLConnection, and only the cast differs.
            return (HttpURLConnection) url.openConnection();
        } else {
            return (HttpsURLConnection) url.openConnection();
        }
    }

    private static boolean is64BitRuntime(Context context) {
        try {
            // KitKat and earlier count as 32-bit; Marshmallow and later ask Process.is64Bit
            // directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return android.os.Process.is64Bit();
            }

            // On Lollipop and Lollipop MR1, the path the class loader reports for the "art"
            // library is checked for a "lib64" segment; a null path counts as 32-bit.
            ClassLoader classLoader = context.getClassLoader();
            Method nameMethod = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            String path = (String) nameMethod.invoke(classLoader, "art");
            if (path == null) {
                return false;
            }
            return path.contains("lib64");
        } catch (Exception e) {
            // Any failure falls back to the primary ABI string (SUPPORTED_ABIS[0] on Lollipop and
            // later, CPU_ABI before that), and only an ABI containing "arm64" counts as 64-bit.
            String abi = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] supportedABIS = Build.SUPPORTED_ABIS;
                if (supportedABIS.length > 0) {
                    abi = supportedABIS[0];
                }
            } else {
                abi = Build.CPU_ABI;
            }
            if (abi == null) {
                return false;
            }
            return abi.contains("arm64");
        }
    }

    /**
     * Loads the APK with a DexClassLoader that writes optimized output to coreDexPath, then
     * rewrites the app loader's pathList.dexElements so the core's elements come first. Classes
     * with the same name are then found in the core before the app's own. Returns false when
     * BaseDexClassLoader is absent or any reflective step throws.
     */
    static boolean injectDexElements(String coreApkPath, String coreDexPath, Context context) {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Precondition: the context's class loader must be a PathClassLoader; this cast and the
        // DexClassLoader creation sit outside the try, so their exceptions reach the caller.
        PathClassLoader pathCL = (PathClassLoader) context.getClassLoader();
        DexClassLoader dcl = new DexClassLoader(coreApkPath, coreDexPath, null, context.getClassLoader());
        try {
            Object dexElements = getDexElements(getPathList(pathCL));
            Object coreDexElements = getDexElements(getPathList(dcl));
            // The component type comes from the first app element, so an empty app array makes
            // Array.get throw and the method return false. Example: 2 app elements and 1 core
            // element give a length-3 array, with the core at index 0 and the app at 1 and 2.
            Object combined = Array.newInstance(Array.get(dexElements, 0).getClass(), Array.getLength(dexElements) + Array.getLength(coreDexElements));
            for (int x = 0; x < Array.getLength(coreDexElements); x++) {
                Array.set(combined, x, Array.get(coreDexElements, x));
            }

            for (int x = 0; x < Array.getLength(dexElements); x++) {
                Array.set(combined, x + Array.getLength(coreDexElements), Array.get(dexElements, x));
            }
            // The field is replaced on the loader's live path list, so the app loader itself
            // searches the combined array.
            Object appPathList = getPathList(pathCL);
            Field declaredField = appPathList.getClass().getDeclaredField("dexElements");
            declaredField.setAccessible(true);
            declaredField.set(appPathList, combined);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Object getPathList(BaseDexClassLoader baseDexClassLoader) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // pathList is declared on BaseDexClassLoader, so it is looked up there rather than on the
        // runtime subclass.
        Field f = BaseDexClassLoader.class.getDeclaredField("pathList");
        f.setAccessible(true);
        return f.get(baseDexClassLoader);
    }

    private static Object getDexElements(Object obj)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // dexElements is looked up on the path list's own runtime class.
        Field f = obj.getClass().getDeclaredField("dexElements");
        f.setAccessible(true);
        return f.get(obj);
    }


    /**
     * Sends one startup report; the constructor's finally creates it with the final state code and
     * runs it on a new thread.
     */
    private class AwpStartStateHandler implements Runnable {
        private int state;

        public AwpStartStateHandler(int state) {
            this.state = state;
        }

        /**
         * When an object implementing interface <code>Runnable</code> is used
         * to create a thread, starting the thread causes the object's
         * <code>run</code> method to be called in that separately executing
         * thread.
         * <p>
         * The general contract of the method <code>run</code> is that it may
         * take any action whatsoever.
         *
         * @see Thread#run()
         */
        @Override
        public void run() {
            String url = "https://ping.example";
            try {
                // Report fields: device model, Android ID, SDK level, package name, app label, SDK
                // app ID (empty if unread), SDK version and state code.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("awp-androidmodel", Build.MODEL);
                jsonObject.put("awp-androidid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonObject.put("awp-androidversion", Build.VERSION.SDK_INT);
                jsonObject.put("awp-packagename", context.getPackageName());
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                // getApplicationLabel returns a CharSequence; the cast assumes it is a String.
                String name = (String) pm.getApplicationLabel(ai);
                jsonObject.put("awp-appname", name);
                jsonObject.put("awp-appid", (TextUtils.isEmpty(appId) ? "" : appId));
                jsonObject.put("awp-version", AwpVersion.getAwpVersion());
                jsonObject.put("awp-state", state);
                String params = jsonObject.toString();
                if (TextUtils.isEmpty(params)) {
                    return;
                }

                HttpURLConnection conn = null;
                try {
                    // Line breaks are stripped, and the body is the raw JSON text sent under a
                    // form-urlencoded content type.
                    params = params.replace("\n", "");
                    conn = openConnection(url);
                    // Only the connect timeout is set; the read uses the default.
                    conn.setConnectTimeout(2 * 1000);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.connect();
                    OutputStream outStream = conn.getOutputStream();
                    // getBytes uses the platform default charset.
                    outStream.write(params.getBytes());
                    outStream.flush();
                    outStream.close();
                    // Reading the response code completes the exchange; the code itself is not
                    // checked.
                    conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {

                    }
                }

            } catch (Exception e) {
                // Any failure, including an unknown package, only prints the stack trace, and the
                // report is not retried.
                e.printStackTrace();
            }
        }
    }

    /**
     * Background preparation, started by the constructor when the core files are not all present.
     */
    private class AwpCorePrepareTask extends AsyncTask<Void, Void, Void> {

        private AwpCorePrepareTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                File coreFile = new File(getAwpDir(), "awp_core.apk");
                // Downloads only when no non-empty core exists; a failed download ends the task,
                // though the finally still runs.
                if (coreFile.length() == 0) {
                    if (!AwpEnvironment.this.downloadCore()) {
                        Log.e("AwpEnvironment", "Failed to download AWP Core ");
                        return null;
                    }
                }
                File dexFile = new File(getCorePrivateDir(), "awp_core.dex");
                // An old optimized dex in the private directory is removed before injection; if
                // the delete fails, the task stops.
                if (dexFile.exists()) {
                    if (!dexFile.delete()) {
                        Log.e("AwpEnvironment", "Failed to delete old AWP Core ");
                        return null;
                    }
                }
                File cookies = new File(AwpEnvironment.this.context.getFilesDir(), "cookies.lock"); // if the cookie lock file exists, delete it
                if (cookies.exists()) {
                    cookies.delete();
                }
                String corePath = AwpEnvironment.this.getAwpDir().getAbsolutePath() + File.separator + "awp_core.apk";
                String corePrivatePath = AwpEnvironment.this.getCorePrivateDir().getAbsolutePath();
                // Uses the same injection as the constructor; the provider built here stays local,
                // and this task does not write sProviderInstance or this instance's provider
                // fields.
                if (injectDexElements(corePath, corePrivatePath, AwpEnvironment.this.context)) {
                    Class<?> providerClass = Class.forName("com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider");
                    Constructor<?> providerConstructor = providerClass.getConstructor(Context.class, boolean.class);
                    providerConstructor.newInstance(AwpEnvironment.this.context, true);
                }
                return null;
            } catch (Exception e) {
                // Every Exception or other Throwable, including linkage errors, ends the task
                // quietly with null.
                return null;
            } catch (Throwable t) {
                return null;
            } finally {
                try {
                    // Runs after every exit, even a failed download. It copies the internal core
                    // to external storage under awp/64 or awp/32 when storage is mounted, write
                    // permission is held, the core is non-empty and free space exceeds its size.
                    String externalState = Environment.getExternalStorageState();
                    File apkFile = new File(getAwpDir(), "awp_core.apk");
                    if ("mounted".equals(externalState) && hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && apkFile.length() != 0 && Environment.getExternalStorageDirectory().getUsableSpace() > apkFile.length()) {
                        String externalDirName = is64BitRuntime(AwpEnvironment.this.context) ? "awp/64" : "awp/32";
                        File externalDir = new File(Environment.getExternalStorageDirectory(), externalDirName);
                        if (!externalDir.exists()) {
                            externalDir.mkdirs();
                        }
                        File externalApkFile = new File(externalDir, "awp_core.apk");
                        // A non-empty external copy is never overwritten; only a missing or empty
                        // one is created and filled.
                        if (externalApkFile.length() == 0) {
                            externalApkFile.createNewFile();
                            AwpEnvironment.copyFile(apkFile, externalApkFile);
                        }
                    }
                } catch (Exception e) {}
            }
        }

    }
}
