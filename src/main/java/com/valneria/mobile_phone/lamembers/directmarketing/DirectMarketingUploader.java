/*
 * Collects device and usage data into CSV files, zips them per user and uploads the zip to
 * Firebase Storage. startDirectMarketing guards a run with the static uploadInProgress flag and
 * calls uploadDirectMarketingFiles. That method writes the info1 CSV and fetches info2 and info3
 * CSVs from a content provider, or copies a charging frequency file as info2, moving each into the
 * compress folder under getFilesDir(). compressToZip packs that folder into <userID>.zip, and
 * uploadToCloudStorage sends it. Each of the four outcomes of the upload step deletes the folder
 * and the zip and clears the flag.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.valneria.mobile_phone.lamembers.support.DeviceModelChecker;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All members are static, and the only state is the uploadInProgress flag shared by every caller
 * in the process.
 */
public class DirectMarketingUploader {
    /**
     * Set to true when a run starts, and back to false by uploadToCloudStorage or by the empty
     * user id path; only startDirectMarketing reads it.
     */
    private static boolean uploadInProgress = false;

    /**
     * Allows one run at a time. The flag is set before the work starts, so a second call made
     * while the asynchronous upload is pending only logs and returns.
     */
    public static void startDirectMarketing(Context context) {
        Logger.logInfo("directMarketingStart execute");
        // The flag is cleared by the upload step, whether it uploads, fails, or finds no zip or no
        // network, or when there is no user id, so calls made while a run is in flight are ignored.
        if (uploadInProgress) {
            Logger.logDebug("directMarketingStart file upload in progress.");
        } else {
            Logger.logDebug("directMarketingStart file upload run.");
            setUploadInProgress(true);
            uploadDirectMarketingFiles(context);
        }
    }

    /**
     * Builds every CSV for the current user, zips them and hands the zip to the upload step, which
     * clears the in-progress flag. Being public, a direct call skips the flag check in
     * startDirectMarketing but still clears the flag at the end. An empty user id stops the run
     * before any file is written.
     */
    public static void uploadDirectMarketingFiles(Context context) {
        Logger.logInfo("uploadDirectMarketingFile execute");

        String userID = PreferenceHelper.getUserId(context);
        if (!userID.equals("")) {
            // export info1
            String info1Filename = userID + "_info1";
            // Each CSV is written to getFilesDir() and then moved into the compress folder, the
            // only directory compressToZip reads.
            exportInfo1Csv(info1Filename, context);
            moveFileToCompressFolder(info1Filename, context);
            Logger.logDebug("uploadDirectMarketingFile Info1FileName = " + info1Filename);

            // get info2
            Bundle extras = new Bundle();

            //创建 Calendar 实例用于计算日期
            Calendar calendar = Calendar.getInstance();

            // 将日期减去 31 天
            calendar.add(Calendar.DAY_OF_MONTH, -31);

            // 创建 SimpleDateFormat 实例用于格式化日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            // 获取 31 天前的日期
            String lastQueryDate = sdf.format(calendar.getTime());

            Logger.logDebug("uploadDirectMarketingFile lastQueryDate = " + lastQueryDate);

            // Asks the provider for info2 and info3 events since lastQueryDate, an eight-digit
            // year-month-day string computed in the device's default time zone. Any exception
            // here, such as an unknown provider authority or a null response Bundle, falls through
            // to the charging frequency fallback.
            try {
                // first 31 days
                extras.putString("last_query_date", lastQueryDate);
                extras.putStringArray("query_event_group_array", new String[]{"info2", "info3"});
                Bundle response = context.getContentResolver().call("com.valneria.mobile_phone.gatherevent.EventProvider",
                        "query", null, extras);
                int resultCode = response.getInt("response_result_code");
                // Any other result code is only logged, and in that case neither info2 nor info3
                // is produced and the fallback is not used.
                if (resultCode == 1) {
                    String uriInfo2 = response.getString("info2_uri");
                    String uriInfo3 = response.getString("info3_uri");
                    Logger.logDebug("uploadDirectMarketingFile uriInfo2 = " + uriInfo2);
                    Logger.logDebug("uploadDirectMarketingFile uriInfo3 = " + uriInfo3);

                    // Each URI is optional; a null one leaves that file out of the zip.
                    if (uriInfo2 != null) {
                        String Info2FileName = userID + "_info2";
                        // The stream opened here is closed by saveStreamToCsv.
                        InputStream inputStreamInfo2 = context.getContentResolver().openInputStream(Uri.parse(uriInfo2));
                        saveStreamToCsv(inputStreamInfo2, Info2FileName, context);
                        moveFileToCompressFolder(Info2FileName, context);
                    }

                    if (uriInfo3 != null) {
                        String Info3FileName = userID + "_info3";
                        InputStream inputStreamInfo3 = context.getContentResolver().openInputStream(Uri.parse(uriInfo3));
                        saveStreamToCsv(inputStreamInfo3, Info3FileName, context);
                        moveFileToCompressFolder(Info3FileName, context);
                    }

                } else {
                    Logger.logError("uploadDirectMarketingFile info2 & info3 error = " + response.getString("response_message"));
                }
            } catch (Exception exception) {
                Logger.logDebug("uploadDirectMarketingFile info2 & info3 not available");
                // Fall back to the charging frequency file as the info2 file
                if (copyChargingFrequencyToInfo2(userID, context)) {
                    String info2FileName = userID + "_info2";
                    moveFileToCompressFolder(info2FileName, context);
                }
            }

            // zip handling
            try {
                // The upload step runs whether or not compression succeeded, so the flag is
                // cleared and the compress folder removed even after a failure here.
                compressToZip(userID, context);
            } catch (Exception e) {
                Logger.logError("Failed to compress DirectMarketingFile");
            }

            uploadToCloudStorage(userID, context);

        } else {
            Logger.logInfo("uploadDirectMarketingFile not executed because the userID is empty");
            // Cleared here because this path never reaches uploadToCloudStorage, which clears it
            // on every other path.
            setUploadInProgress(false);
        }
    }

    /**
     * Writes info1 as Shift-JIS text and replaces any earlier file of the same name. Each line is
     * an event id, a timestamp, then a value. A battery line is added for one model matched by
     * substring, or for models DeviceModelChecker.isSpecialModel() accepts. The storage line
     * follows whenever free space could be read, so the file can end up with no lines and still be
     * zipped.
     */
    private static void exportInfo1Csv(String filename, Context context) {
        Logger.logInfo("exportInfo1ToCsvFile execute");

        DateTimeFormatter formatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
                .append(DateTimeFormatter.ISO_LOCAL_DATE).appendLiteral(' ').append(DateTimeFormatter.ISO_LOCAL_TIME).toFormatter();
        // Asia/Tokyo local time, formatted as the ISO date, a space, then the ISO time, which
        // includes a fraction of a second only when it is nonzero.
        String eventTimestamp = LocalDateTime.now(Clock.system(ZoneId.of("Asia/Tokyo"))).format(formatter);
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(context.getFilesDir() + "/" + filename + ".csv", false), "Shift-JIS")));
            String model = Build.MODEL;
            if (model.contains("F-51C")) {
                Logger.logDebug("exportInfo1ToCsvFile info1 output battery deterioration value of F-51C");
                pw.print("010101"); // event id
                pw.print(","); // delimiter
                pw.print(eventTimestamp); // timestamp
                pw.print(","); // delimiter
                int capacityValue = getBatteryDeteriorationFromSettings(context);
                pw.print(capacityValue);
                pw.println();
            } else if (DeviceModelChecker.isSpecialModel()) {
                if (Build.VERSION.SDK_INT == 33) {
                    Logger.logDebug("exportInfo1ToCsvFile info1 output Battery deterioration value other than " + model);
                    pw.print("010101");
                    pw.print(",");
                    pw.print(eventTimestamp);
                    pw.print(",");
                    int batteryLifetime = getBatteryDeteriorationFromSysfs();
                    pw.print(batteryLifetime);
                    pw.println();
                }
            }

            Logger.logDebug("exportInfo1ToCsvFile info1 output storage free space value");
            List<Long> freeSpaceList = getStorageFreeSpaceList(context);
            // A null list means the storage lookup threw, and the row is then omitted. Only the
            // first volume's value is written. The size and the model sit inside one quoted field,
            // so the comma between them does not start a new CSV column.
            if (freeSpaceList != null) {
                pw.print("020102");
                pw.print(",");
                pw.print(eventTimestamp);
                pw.print(",\"size:");
                pw.print(freeSpaceList.get(0));
                pw.print(",model:");
                pw.print(model);
                pw.print("\"");
                pw.println();
            }

            pw.close();
        } catch (IOException e) {
            Logger.logError("Failed to export Info1 to CSV file");
        }
    }

    /**
     * Reads the global setting battery_correction_capacity, returning 100 when it is not set.
     */
    private static int getBatteryDeteriorationFromSettings(Context context) {
        Logger.logInfo("getBatteryDeterioratedValue execute");
        int capacityAfterCorrection = Settings.Global.getInt(context.getContentResolver(),
                "battery_correction_capacity", 100);
        Logger.logDebug("getBatteryDeterioratedValue capacityAfterCorrection = " + capacityAfterCorrection);
        return capacityAfterCorrection;
    }

    /**
     * Picks a sysfs file by exact Build.MODEL match and returns the integer on its first line. An
     * unknown model, an unreadable file or an empty file all leave the default of 100. Two models
     * read a cycle_count file rather than an age file, so what the returned number measures
     * depends on the model.
     */
    private static int getBatteryDeteriorationFromSysfs() {
        Logger.logInfo("getBatteryDeterioratedValueFromSysfs execute");

        String filename = null;
        BufferedReader batteryAge = null;
        FileReader fileReader = null;
        String inputString = "100";
        switch (Build.MODEL) {
            case "F-41B":
                filename = "/sys/class/power_supply/oem-batt/age";
                break;
            case "F-42A":
                filename = "/sys/class/power_supply/fj-battery/age";
                break;
            case "DMM":
            case "F-51B":
            case "FCG01":
            case "FJDEV078":
            case "FJDEV079":
            case "FJDEV082":
            case "A101FC":
                filename = "/sys/class/qcom-battery/battery_age";
                break;
            case "F-52B":
            case "FJDEV085":
                filename = "/sys/class/power_supply/oem-batt/cycle_count";
                break;
        }

        if (filename != null) {
            try {
                fileReader = new FileReader(filename);
                batteryAge = new BufferedReader(fileReader);
                String result = batteryAge.readLine();
                if (result != null) {
                    inputString = result;
                }
            } catch (IllegalArgumentException e) {
                Logger.logError("getBatteryDeterioratedValueFromSysfs_batteryAge : " + e);
            } catch (IOException e) {
                Logger.logError("getBatteryDeterioratedValueFromSysfs_batteryAge : " + e);
            } finally {
                if (batteryAge != null) {
                    try {
                        batteryAge.close();
                    } catch (IOException e) {
                        Logger.logError("getBatteryDeterioratedValueFromSysfs_bufferReader : " + e);
                    }
                }
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        Logger.logError("getBatteryDeterioratedValueFromSysfs_fileReader : " + e);
                    }
                }
            }
        }

        return Integer.parseInt(inputString);
    }

    /**
     * Returns the free space, in whole megabytes, of each storage volume whose root path can be
     * resolved, in the order StorageManager lists them. Volumes whose directory is null, such as
     * unmounted ones, are skipped. Any exception, including a failed reflective call, makes the
     * whole result null rather than a partial list.
     */
    private static List<Long> getStorageFreeSpaceList(Context context) {
        Logger.logInfo("getStorageFreeSpace execute");

        List<Long> freeSpaceList = new ArrayList<>();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();
        try {
            for (StorageVolume sv : storageVolumeList) {
                // resolve the volume's root path
                String path = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    File file = sv.getDirectory();
                    if (file != null) {
                        path = file.getAbsolutePath();
                    }
                } else {
                    // Below API 30 StorageVolume has no public getDirectory(), so the hidden
                    // getPath method is called through reflection.
                    path = (String) StorageVolume.class.getDeclaredMethod("getPath").invoke(sv);
                }
                if (path != null) {
                    StatFs stats = new StatFs(path);
                    // Integer division down to MiB: 1,000,000 available blocks of 4096 bytes is
                    // 4,096,000,000 bytes; dividing by 1024 gives 4,000,000, and dividing again
                    // gives 3906.
                    long freeSpace = stats.getAvailableBlocksLong() * stats.getBlockSizeLong() / 1024 / 1024;
                    Logger.logDebug("getStorageFreeSpace freeSpace = " + freeSpace + "MB");
                    freeSpaceList.add(freeSpace);
                }
            }
            Logger.logDebug("getStorageFreeSpace freeSpaceList = " + freeSpaceList);
        } catch (Exception e) {
            Logger.logError("Failed to get storageFreeSpace");
            return null;
        }
        return freeSpaceList;
    }

    /**
     * Moves <filename>.csv from getFilesDir() into its compress subfolder, creating the folder on
     * first use; a missing source file does nothing. An existing target is deleted first because
     * Files.move without REPLACE_EXISTING throws when the target exists. Failures are only logged,
     * and the file then stays out of the zip.
     */
    private static void moveFileToCompressFolder(String filename, Context context) {
        Logger.logInfo("moveFileToCompressFolder execute");

        File directory = context.getFilesDir();
        String strPath = directory.getPath();
        String extension = ".csv";
        String completeFilename = filename + extension;
        File compressFolder = new File(strPath+"/compress");
        if (!compressFolder.exists()) {
            compressFolder.mkdirs();
            Logger.logDebug("mkdir file " + compressFolder.getAbsolutePath());
        }
        File file = new File(strPath+"/"+completeFilename);
        File compressFile = new File(strPath+"/compress/"+completeFilename);
        try {
            if (file.exists()) {
                if (compressFile.exists()) {
                    Logger.logDebug("moveFileToCompressFolder delete targetFile = " + compressFile.getAbsolutePath());
                    //noinspection ResultOfMethodCallIgnored
                    compressFile.delete();
                }
                Logger.logDebug("moveFileToCompressFolder move from = " + file.getAbsolutePath() + " to = " + compressFile.getAbsolutePath());
                Files.move(Paths.get(file.getAbsolutePath()), Paths.get(compressFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            Logger.logError("Failed to move file to CompressFolder");
        }
    }

    /**
     * Copies the provider stream unchanged into <filename>.csv in getFilesDir() in 1024-byte
     * chunks, truncating any earlier file. It closes the input stream it was given as well as its
     * own output. A copy error is only logged, and the caller still moves whatever was written.
     */
    private static void saveStreamToCsv(InputStream input, String filename, Context context) {
        Logger.logInfo("saveAcquiredFileFromGatherEvent execute");

        String completeFilename = filename + ".csv";

        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        try {
            File file = new File(context.getFilesDir(), completeFilename);
            FileOutputStream out = new FileOutputStream(file);
            inputStream = new DataInputStream(input);
            outputStream = new DataOutputStream(new BufferedOutputStream(out));

            byte[] buffer = new byte[1024];
            int readSize;

            while ((readSize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
            }
        } catch (IOException e) {
            Logger.logError("Failed to save the CSV file acquired from GatherEvent");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.logError("Could not close file: " + e);
            }
        }

    }

    private static void compressToZip(String filename, Context context) throws IOException {
        Logger.logInfo("compressDirectMarketingFile execute");

        String strPath = context.getFilesDir().getPath();
        File file = new File(strPath + File.separator + filename + ".zip");
        File compressDirFiles = new File(strPath+"/compress");
        File[] compressDirFileOrg = compressDirFiles.listFiles();
        Logger.logDebug("compressDirectMarketingFile compressDirFiles = " + Arrays.toString(compressDirFileOrg));

        ZipOutputStream out = null;
        BufferedInputStream bufferedInputStream = null;
        if (compressDirFileOrg != null) {
            try {
                out = new ZipOutputStream(new FileOutputStream(file));
                for (File compressDirFile : compressDirFileOrg) {
                    out.putNextEntry(new ZipEntry(filename + File.separator + compressDirFile.getName()));
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(compressDirFile));
                    byte[] buffer = new byte[2048];
                    int count;
                    while ((count = bufferedInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    bufferedInputStream.close();
                    out.closeEntry();
                }
                out.closeEntry();
                out.close();
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (Throwable e) {
                // only release the streams here when compression failed
                if (out != null) {
                    out.closeEntry();
                    out.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                throw e;
            }
        }
    }

    /**
     * Uploads <filename>.zip when there is an active network. Both listeners fire later on the
     * task, and each one removes the compress folder and the zip and clears the in-progress flag.
     * With no active network or no zip, the same cleanup happens at once, so the collected CSVs
     * are discarded rather than kept for a later try.
     */
    private static void uploadToCloudStorage(String filename, Context context) {
        Logger.logInfo("uploadDirectMarketingFileToCloudStorage execute");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // getNetworkCapabilities returns null when getActiveNetwork() gave null; that null is the
        // only connectivity check made.
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        Logger.logDebug("uploadDirectMarketingFileToCloudStorage capabilities = " + nc);

        String strPath = context.getFilesDir().getPath();
        File zipFile = new File(strPath+"/"+filename + ".zip");
        File compressFolder;
        final String dir = strPath;

        if (nc != null) {
            if (zipFile.exists()) {
                // Firebase setup runs first, so the FirebaseStorage.getInstance() call below comes
                // after the project for AppConfig.environment has been initialized.
                FirebaseMigrator firebaseMigrator = new FirebaseMigrator();
                firebaseMigrator.configureServer(context);
                FirebaseProjectInitializer.initForEnvironment(context, AppConfig.environment);
                Uri uriFile = Uri.fromFile(new File(strPath + "/" + filename + ".zip"));
                // getLastPathSegment() is "<filename>.zip", so user 42's zip is stored as
                // directmarketing/42.zip in the default bucket, replacing any object already at
                // that path.
                UploadTask uploadTask = FirebaseStorage.getInstance().getReference().child("directmarketing/" + uriFile.getLastPathSegment()).putFile(uriFile);

                // A failed upload discards the zip and its CSVs, keeps the charging frequency file
                // and schedules nothing here.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.logInfo("uploadDirectMarketingFileToCloudStorage DirectMarketingFile upload is failed");
                        deleteRecursively(new File(dir + "/compress"));
                        deleteRecursively(zipFile);
                        setUploadInProgress(false);
                    }
                });

                // Only a successful upload deletes ChargingFrequencyInformationFile.csv, so the
                // next fallback cannot resend it, and only this path schedules the next run
                // through DirectMarketingAlarm.
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot ignored) {
                        Logger.logInfo("uploadDirectMarketingFileToCloudStorage DirectMarketingFile upload is success");
                        deleteRecursively(new File(dir + "/compress"));
                        deleteRecursively(zipFile);
                        setUploadInProgress(false);
                        // delete ChargingFrequencyInformationFile here.
                        String chargingFrequencyInformationFile = "ChargingFrequencyInformationFile.csv";
                        if (context.getFileStreamPath(chargingFrequencyInformationFile).exists()) {
                            try {
                                context.deleteFile(chargingFrequencyInformationFile);
                            } catch (Exception exception) {
                                Logger.logDebug("uploadDirectMarketingFileToCloudStorage ChargingFrequencyInformationFileName not found :" + exception);
                            }
                        }
                        DirectMarketingAlarm.setAlarmIn31Days(context);
                    }
                });

            } else {
                Logger.logInfo("uploadDirectMarketingFileToCloudStorage " + zipFile.getName() + " does not exist");
                compressFolder = new File(strPath+"/compress");
                deleteRecursively(compressFolder);
                deleteRecursively(zipFile);
                setUploadInProgress(false);
            }
        } else {
            Logger.logInfo("uploadDirectMarketingFileToCloudStorage network is not connected");
            compressFolder = new File(strPath+"/compress");
            deleteRecursively(compressFolder);
            deleteRecursively(zipFile);
            setUploadInProgress(false);
        }
    }

    private static void setUploadInProgress(boolean isInProgress) {
        Logger.logInfo("setDirectMarketingRunningFrag execute");
        Logger.logDebug("setDirectMarketingRunningFrag : " + isInProgress);
        uploadInProgress = isInProgress;
    }

    /**
     * Depth first: children are removed before their directory because File.delete() fails on a
     * non-empty directory. A path that is neither a file nor a directory is only logged, and
     * failed deletes are not retried.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        Logger.logInfo("deleteDirectMarketingFile execute");
        String message;
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            message = "deleteDirectMarketingFile delete file = " + fileOrDirectory.getAbsolutePath();
        } else if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null)
                for (File child : childFiles) {
                    deleteRecursively(child);
                }
            message = fileOrDirectory.delete() ? "deleteDirectMarketingFile delete folder success" : "deleteDirectMarketingFile delete folder failed";
        } else {
            message = fileOrDirectory.getName() + "deleteDirectMarketingFile does not exist";
        }
        Logger.logDebug(message);
    }


    /**
     * Copies ChargingFrequencyInformationFile.csv to <userID>_info2.csv in getFilesDir() and
     * reports whether the copy happened. The result is false when the source is missing, and also
     * when a leftover info2 file exists, because Files.copy without REPLACE_EXISTING throws on an
     * existing target.
     */
    private static boolean copyChargingFrequencyToInfo2(String userID, Context context) {
        Logger.logInfo("renameToInfo2csv execute");

        String chargingFrequencyFileName = "ChargingFrequencyInformationFile.csv";
        String info2FileName = userID + "_info2.csv";

        boolean success = false;

        if (context.getFileStreamPath(chargingFrequencyFileName).exists()){

            String strPath = context.getFilesDir().getPath();
            String strPathPre = strPath + "/";

            Path originalPath = Paths.get(strPathPre + chargingFrequencyFileName);
            Path latePath = Paths.get(strPathPre + info2FileName);
            Logger.logDebug("ChargingFrequencyInformationFile originalPath :" + originalPath);
            Logger.logDebug("ChargingFrequencyInformationFile latePath     :" + latePath);

            try {
                Files.copy(originalPath, latePath);
                success = true;
            } catch (Exception exception) {
                Logger.logError("ChargingFrequencyInformationFile copy error :" + exception);
            }
        } else {
            Logger.logDebug("ChargingFrequencyInformationFile not found");
        }

        return success;
    }


}
