package com.elberia.webkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;

class AwpEnvironment$AwpCorePrepareTask extends AsyncTask<Void, Void, Void> {
	
	private AwpEnvironment environment;

    private AwpEnvironment$AwpCorePrepareTask(AwpEnvironment environment) {
    	this.environment = environment;
    }

    // Lets AwpEnvironment create the task without reaching the private constructor
    AwpEnvironment$AwpCorePrepareTask(AwpEnvironment environment, byte b) {
        this(environment);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (!(new File(environment.getApkDir(), "awp_core.apk").length() != 0 || environment.download())) {
                Log.e("AwpEnvironment", "Failed to download AWP Core ");
                return null;
            }
            File dex = new File(environment.getDexDir(), "awp_core.dex");
            if (dex.exists() && !dex.delete()) {
                Log.e("AwpEnvironment", "Failed to delete old AWP Core ");
                return null;
            }
            File cookies = new File(environment.context.getFilesDir(), "cookies.lock"); // if the cookie lock file exists, delete it
            if (cookies.exists()) {
            	cookies.delete();
            }
            if (!AwpEnvironment.extractCore(environment.getApkDir().getAbsolutePath() + File.separator + "awp_core.apk", environment.getDexDir().getAbsolutePath(), environment.context)) {
                return null;
            }
            Class<?> awpApiClass = Class.forName("com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider");
            awpApiClass.getConstructor(Context.class, Boolean.TYPE).newInstance(environment.context, true);
        } catch (Throwable th) {
            // failures are ignored; the core is still copied to external storage below
        } finally {
        try {
            String externalState = Environment.getExternalStorageState();
            File apkFile = new File(environment.getApkDir(), "awp_core.apk");
            if ("mounted".equals(externalState) && environment.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && apkFile.length() != 0 && Environment.getExternalStorageDirectory().getUsableSpace() > apkFile.length()) {
                String externalDirName = AwpEnvironment.is64Bit(environment.context) ? "awp/64" : "awp/32";
                File externalDir = new File(Environment.getExternalStorageDirectory(), externalDirName);
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                File externalApkFile = new File(externalDir, "awp_core.apk");
                if (externalApkFile.length() == 0) {
                    externalApkFile.createNewFile();
                    AwpEnvironment.copyFile(apkFile, externalApkFile);
                }
            }
        } catch (Exception e) {}
        }
        return null;
    }
}
