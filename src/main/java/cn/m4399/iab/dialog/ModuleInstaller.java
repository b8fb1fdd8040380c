/*
 * Ensures that the package checked by isSecurePaymentInstalled is present at or above minVersion,
 * and reports the outcome through a Callback.Prepare. start compares the installed package and an
 * APK kept in the app's files directory, copied from assets if needed, against minVersion. It then
 * either reports success at once or opens an UpgradeDialog with a code for the case. download,
 * retry, cancel and install are called afterwards: download writes the APK from downloadUrl
 * through AsyncHttpClient, and install hands the file to the package installer. start must run
 * first, since it stores the callback and creates the dialog that these later steps report to.
 */
package cn.m4399.iab.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;

public class ModuleInstaller {

    private Context                 mContext;
    private File                    apkFile;
    private Callback.Prepare        callback;
    private UpgradeDialog           upgradeDialog;
    /**
     * One client per installer, so cancel stops the requests that this instance started with
     * mContext.
     */
    private AsyncHttpClient         httpClient;

    private final int minVersion;
    /**
     * Computed once in the constructor, so a package installed or upgraded later does not change
     * it, while isSecurePaymentInstalled is asked again on each start.
     */
    private final boolean installedVersionOk;
    private final String downloadUrl;

    /**
     * Set only after a successful copy, so a failed copy is tried again on the next start, while a
     * successful one is not repeated even if the copied APK is still too old.
     */
    private boolean     copiedFromAssets;
    private final String apkFileName      = "m4399SecurityIab.apk";
    private final String wechatPackage    = "com.tencent.mm";
    private final int    bufferSize       = 1024;

    public ModuleInstaller(Context context, int minVersion, String downloadUrl) {
        this.mContext = context;
        this.minVersion = minVersion;
        this.downloadUrl = downloadUrl;
        httpClient = new AsyncHttpClient();
        PackageInfo info = getPackageInfo("cn.m4399.securepayment");
        // A missing package gives null info and so false; with minVersion 5, versionCode 4 gives
        // false and 5 gives true.
        installedVersionOk = info != null && info.versionCode >= minVersion;
    }

    public void start(Callback.Prepare callback) {
        this.callback = callback;
        boolean integrateInstalled = isSecurePaymentInstalled();
        // This local mirrors the cached field, so it also reflects the state at construction.
        boolean installedVersionOk = isInstalledVersionOk();
        boolean iapVersionOk = isApkVersionOk();

        // The assets copy is only tried when the stored APK is missing, unreadable or below
        // minVersion, and the APK is checked again afterwards.
        if (!iapVersionOk && !copiedFromAssets) {
            copiedFromAssets = copyApkFromAssets();
            iapVersionOk = isApkVersionOk();
        }

        // If the package is installed and current, success is reported. If it is installed but
        // old, the code is 7 with a good APK and 9 without one. If it is not installed, the code
        // is 7 with a good APK and 8 without. For example, with nothing installed and an APK at
        // version 3 against minVersion 5, the code is 8.
        int code;
        if (integrateInstalled) {
            if (installedVersionOk) {// integrate not out of date.
                this.callback.onPrepareFinished(new IabResult(0, ""));
                return;
            } else {// apk sdk must installed
                if (iapVersionOk) {// INTEGRATE_OUT_OF_EXPIRED
                    code = 7;
                } else {// APK_SDK_OUT_OF_EXPIRED
                    code = 9;
                }
            }
        } else {
            if (iapVersionOk) {// UPDATE_INTEGRATE
                code = 7;
            } else {// UPDATE_INTEGRATE_APK
                code = 8;
            }
        }

        // Upgrade
        upgradeDialog = new UpgradeDialog(mContext, this);
        // Each start builds a new UpgradeDialog, which download and its handler then report
        // progress and errors to.
        upgradeDialog.showCircumstance(new IabResult(code, ""));
    }

    public void download() {
        // getApkFile gives null when the file cannot be created; that case and a failed recreate
        // both report code 11 to the callback and the dialog.
        File apkFile = getApkFile();
        if (apkFile == null) {
            // Error storage.
            String message = getErrorMessage("m4399_rec_iab_storage_error");
            callback.onPrepareFinished(new IabResult(11, message));
            upgradeDialog.onError(message);
            return;
        }
        // The file is emptied before each download, so the range handler, which resumes from the
        // current file length, always fetches from byte 0.
        if (!recreateApkFile()) {
            // Error storage
            String message = getErrorMessage("m4399_rec_iab_recreate_error");
            callback.onPrepareFinished(new IabResult(11, message));
            upgradeDialog.onError(message);
            return;
        }
        httpClient.clearBasicAuth();
        httpClient.get(mContext, downloadUrl, new RangeFileAsyncHttpResponseHandler(apkFile) {

            @Override
            public void onStart() {
                upgradeDialog.showDownloading();
            }

            @Override
            public void onProgress(int current, int total) {
                upgradeDialog.updateProgress(current, total);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, File file) {
                // Error network.
                String message = getErrorMessage("m4399_rec_iab_network_error");
                callback.onPrepareFinished(new IabResult(11, message));
                upgradeDialog.onError(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, File file) {
                // 200 is a full body, 206 is partial content answering a Range request, and 416
                // answers a range that starts at or past the end; all three count as complete
                // here, and any other status counts as a network error.
                if (statusCode == 200 || statusCode == 206 || statusCode == 416) {
                    // Success reaches only the dialog; the callback hears nothing until install
                    // reports code 0.
                    upgradeDialog.completeUpgrade();
                } else {
                    // Unexpected status code.
                    String message = getErrorMessage("m4399_rec_iab_network_error");
                    callback.onPrepareFinished(new IabResult(11, message));
                    upgradeDialog.onError(message);
                }
            }
        });
    }

    public void cancel() {
        // true lets running transfers be interrupted; requests are matched by mContext, the
        // context that download passed to get.
        httpClient.cancelRequests(mContext, true);
    }

    public void retry() {
        // retry goes through download again, so the partial file is deleted and the transfer
        // restarts from the beginning.
        download();
    }

    public boolean isWechatInstalled() {
        return getPackageInfo(wechatPackage) != null;
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because mContext may not be an Activity, and starting an activity from another
        // Context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The installer reads the package by its path: others may read it, not replace it.
        getApkFile().setReadable(true, false);
        intent.setDataAndType(Uri.fromFile(getApkFile()), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
        // Success is reported as soon as the installer is started, not when installation finishes.
        callback.onPrepareFinished(new IabResult(0, ""));
    }

    private boolean isSecurePaymentInstalled() {
        return getPackageInfo("cn.m4399.securepayment") != null;
    }

    public boolean isInstalledVersionOk() {
        return installedVersionOk;
    }

    /**
     * An empty or partly written file gives null archive info and so false; only a parsable APK at
     * or above minVersion passes.
     */
    private boolean isApkVersionOk() {
        File apkFile = getApkFile();
        if (apkFile != null) {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return info.versionCode >= minVersion;
            }
        }
        return false;
    }

    /**
     * An absent package is logged and returned as null rather than thrown.
     */
    private PackageInfo getPackageInfo(String pkgName) {
        try {
            return mContext.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.d("", "The package " + pkgName + " inquired not exist");
            return null;
        }
    }

    private boolean copyApkFromAssets() {
        boolean copySuccess = true;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = mContext.getAssets().open(apkFileName);
            File apkFile = getApkFile();

            fos = new FileOutputStream(apkFile);
            byte[] buffer = new byte[bufferSize];
            int count = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } catch (IOException e) {
            copySuccess = false;
            FtnnLog.v("", "Copy Iab module from assets failed: " + e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                copySuccess = false;
            }
        }

        FtnnLog.v("", "Copy Iab apk form assets " + String.valueOf(copySuccess));
        return copySuccess;
    }

    /**
     * Caches the file after the first success. A missing file is created empty so that later
     * checks and writes have a target, and any creation failure leaves the cache null so the next
     * call tries again.
     */
    private File getApkFile() {
        if (apkFile != null) {
            return apkFile;
        }

        apkFile = new File(getStorageDir(), apkFileName);
        if (!apkFile.exists()) {// create file.
            try {
                if (!apkFile.createNewFile()) {
                    apkFile = null;
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                apkFile = null;
                return null;
            }
        }
        return apkFile;
    }

    /**
     * Get the "m4399SDK" storage directory in the app's own files, where no other app can replace
     * the package before it is installed.
     * 
     * @return The storage directory, or null if it can not be created
     */
    private File getStorageDir() {
        File cacheDir = mContext.getFilesDir();
        // When getFilesDir gives null, null is returned.
        if (cacheDir != null) {
            File storageDir = new File(cacheDir.getAbsoluteFile(), "m4399SDK");
            if (!storageDir.exists()) {
                if (!storageDir.mkdirs()) {
                    return null;
                }
            }
            // Others may pass through to the package, but not list or write the folder.
            storageDir.setExecutable(true, false);
            // From here on the subfolder is returned instead of the files directory itself.
            cacheDir = storageDir;
        }
        return cacheDir;
    }

    private boolean recreateApkFile() {
        File apkFile = getApkFile();
        // Deleting first lets createNewFile succeed; it returns false, and so does this method,
        // when the old file could not be removed.
        apkFile.delete();

        boolean created = true;
        try {
            created = apkFile.createNewFile();
        } catch (IOException e) {
            created = false;
            FtnnLog.v("Recreate file failed: " + e.getMessage());
        }
        return created;
    }

    private String getErrorMessage(String name) {
        // The specific message is inserted into the general upgrade error template, formatted with
        // the default locale.
        return String.format(Locale.getDefault(), FtnnRes.RStringStr("m4399_rec_iab_upgrade_error"),
                FtnnRes.RStringStr(name));
    }
}
