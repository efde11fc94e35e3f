/*
 * Backup agent that, before its first full backup, stores encrypted copies of the telephone
 * number, the simple-registration user id and password, and the JWT in separate backup preference
 * keys, along with the app version code. After a restore it decrypts those keys back into the live
 * ones. The restore path also clears the stored FCM token, marks the user as logged out, sets the
 * restore login status to 1 or 0, and schedules RestoreJobService to send a token later. Backup,
 * file restore and restore completion each hold the same static restoreLock while they work, so
 * they do not interleave within the process.
 */
package com.valneria.mobile_phone.lamembers.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FullBackupDataOutput;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import java.io.File;
import java.io.IOException;

public class LamembersPrefsBackupAgent extends BackupAgentHelper {
    // フィールド
    private static final Object restoreLock = new Object();
    /**
     * Per agent instance, so the first onFullBackup on each new agent object re-encrypts the
     * current values, and later backups on that same object reuse them.
     */
    private boolean backupPending = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("onCreate():");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("onDestroy():");
    }

    /**
     * バックアップ時エントリーポイント.
     * 初回のみバックアップ用データを準備してからバックアップを行う
     *
     * @param data FullBackupDataOutput
     */
    @Override
    public void onFullBackup(FullBackupDataOutput data) {
        Logger.logInfo("onFullBackup():");

        // The backup keys must be filled before super.onFullBackup writes the preference files;
        // otherwise the backup would not include the current values.
        if(backupPending) {
            synchronized(restoreLock) {
                setBackupData();
                backupPending = false;
            }
        }
        try {
            synchronized(restoreLock) {
                super.onFullBackup(data);
            }
        }
        catch (IOException e) {
            // The exception is logged and not rethrown, so the backup framework sees a normal
            // return.
            Logger.logError("onFullBackup(): IOException");
        }
    }

    /**
     * バックアップ復元時エントリーポイント.
     *
     * @param data 復元データ
     * @param size サイズ
     * @param destination 復元先ファイル
     * @param type 種別
     * @param mode モード
     * @param mtime 更新日時
     */
    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) {
        Logger.logInfo("onRestoreFile(): size=" + size + " destination=" + destination.toString() +
                " type=" + type + " mode=" + mode + " mtime=" + mtime);

        try {
            synchronized(restoreLock) {
                // Holding restoreLock keeps a file restore from overlapping a backup or the
                // post-restore deployment in this process.
                super.onRestoreFile(data, size, destination, type, mode, mtime);
            }
        }
        catch (IOException e) {
            Logger.logError("onRestoreFile(): IOException");
        }
    }

    @Override
    public void onRestoreFinished() {
        Logger.logInfo("onRestoreFinished():");
        synchronized(restoreLock) {
            // Deployment runs before the job is scheduled, so the job reads the restored JWT and
            // the cleared FCM token.
            getBackupDataAndDeploy();

            // FCMトークン送信要求JOBをスケジュールする
            scheduleRestoreJob();
        }
    }

    /** Restore発生時に、FCMトークン送信要求アクションを実行するJOBを予約する */
    private void scheduleRestoreJob() {
        // The job runs no sooner than 500 ms and no later than 60 s after scheduling, and the
        // deadline lets it run even without a network. Scheduling again with the same id replaces
        // a job that is still pending.
        JobInfo jobInfo = new JobInfo.Builder(999,
                new ComponentName("com.valneria.mobile_phone.lamembers", RestoreJobService.class.getName()))
                .setMinimumLatency(500L)
                .setOverrideDeadline(60000L)
                // Network Policy
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        JobScheduler jobScheduler =
                (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    private void setBackupData() {
        // Each value is encrypted into its backup key. backupAppVersionCode runs last, after all four are
        // set.
        String telno = AesCipherUtil.encrypt(PreferenceHelper.getTelno(this));
        Logger.logDebug("setBackupData(): telno(protect)=" + telno);
        PreferenceHelper.setBackupTelno(this, telno);

        String simpleRegistUserId = AesCipherUtil.encrypt(PreferenceHelper.getSimpleRegistUserId(this));
        Logger.logDebug("setBackupData(): simpleRegistUserId(protect)=" + simpleRegistUserId);
        PreferenceHelper.setBackupSimpleRegistUserId(this, simpleRegistUserId);

        String simpleRegistPassword = AesCipherUtil.encrypt(PreferenceHelper.getSimpleRegistPassword(this));
        Logger.logDebug("setBackupData(): simpleRegistPassword(protect)=" + simpleRegistPassword);
        PreferenceHelper.setBackupSimpleRegistPassword(this, simpleRegistPassword);

        String jwt = AesCipherUtil.encrypt(PreferenceHelper.getJwt(this));
        Logger.logDebug("setBackupData(): jwt(protect)=" + jwt);
        PreferenceHelper.setBackupJwt(this, jwt);

        PreferenceHelper.backupAppVersionCode(this);
    }

    private void getBackupDataAndDeploy() {

        // 暗号鍵の削除に失敗した場合は、全データをクリアして終了する
        Context mContext = getApplicationContext();
        if (PreferenceHelper.clearEncryptionKeys(mContext) < 0) {
            Logger.logError("deleteEncryptedKey() Fail! --> Call clearAll()");
            PreferenceHelper.clearAll(mContext);
            return;
        }

        // Mirrors setBackupData: each of the same four backup keys is decrypted into its live
        // key.
        String telno = PreferenceHelper.getBackupTelno(mContext);
        Logger.logDebug("getBackupDataAndDeploy(): telno(protect)=" + telno);
        // Reverses the encrypt call made in setBackupData, and the live key is overwritten with
        // whatever decrypt returns; the next three values follow the same pattern.
        telno = AesCipherUtil.decrypt(telno);
        PreferenceHelper.setTelno(mContext ,telno);

        String simpleRegistUserId = PreferenceHelper.getBackupSimpleRegistUserId(mContext);
        Logger.logDebug("getBackupDataAndDeploy(): simpleRegistUserId(protect)=" + simpleRegistUserId);
        simpleRegistUserId = AesCipherUtil.decrypt(simpleRegistUserId);
        PreferenceHelper.setSimpleRegistUserId(mContext ,simpleRegistUserId);

        String simpleRegistPassword = PreferenceHelper.getBackupSimpleRegistPassword(mContext);
        Logger.logDebug("getBackupDataAndDeploy(): simpleRegistPassword(protect)=" + simpleRegistPassword);
        simpleRegistPassword = AesCipherUtil.decrypt(simpleRegistPassword);
        PreferenceHelper.setSimpleRegistPassword(mContext, simpleRegistPassword);

        String jwt = PreferenceHelper.getBackupJwt(mContext);
        Logger.logDebug("getBackupDataAndDeploy(): jwt(protect)=" + jwt);
        jwt = AesCipherUtil.decrypt(jwt);
        PreferenceHelper.setJwt(mContext, jwt);

        // Clearing the token makes RestoreJobService fetch a new one from FirebaseMessaging
        // instead of sending the value that came back with the restored data.
        if (!PreferenceHelper.getFcmToken(this).isEmpty()) {
            PreferenceHelper.setFcmToken(this, "");
        }
        // ログアウト状態とする
        PreferenceHelper.setRegistedUser(this, false);
        // This flag is what lets RestoreJobService upload the token; the job sets it back to false
        // after a send that finishes in time.
        PreferenceHelper.setRequestFcmToken(this, true);
        // ユーザ一覧確認済み状態とする
        PreferenceHelper.setUserListConfirmed(this, true);
        // Status 1 needs restore login to be allowed and both restored credentials to be
        // non-empty. For example, an allowed restore with an empty password gives status 0 and
        // also discards the JWT.
        if (PreferenceHelper.isRestoreLoginAllowed(this) && !PreferenceHelper.getSimpleRegistUserId(this).isEmpty() &&
                !PreferenceHelper.getSimpleRegistPassword(this).isEmpty() ) {
            PreferenceHelper.setRestoreLoginStatus(this, 1);
            Logger.logInfo("onRestoreFinished(): SET RestoreLoginStatus =  1");
        } else {
            Logger.logInfo("onRestoreFinished(): DoingRestoreLogin : false");
            PreferenceHelper.setRestoreLoginStatus(this, 0);
            Logger.logInfo("onRestoreFinished(): SET RestoreLoginStatus =  0");
            // 復元時ログアウト状態の場合は古い値を破棄する為にJWTも削除
            PreferenceHelper.setJwt(mContext, "");
        }
        // Reset in both branches, after the restored values have been deployed.
        PreferenceHelper.setAppInitServiceApiId(this, 0);
        PreferenceHelper.setRestoreInfo(this, "");
    }
}
