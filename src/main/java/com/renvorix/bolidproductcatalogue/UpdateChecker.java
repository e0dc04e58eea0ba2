/*
 * Runs the catalogue's self-update and the side tasks around it. It decides whether an automatic
 * update may start on the current network, compares the installed update description with the
 * server's, and checks installed files against their MD5 sums. performUpdate then runs these steps
 * in order: size and space check, download of required files, download of optional files,
 * obsolete-file cleanup, and saving the new description. Shared state lives in Catalogueapp's
 * static settings: files directory, error code, session and the unfinished/unsuccessful flags.
 * Start, end and error statistics and free-form error reports are posted to the update host.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import app.http.HttpRequester;
import app.http.IoUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpdateChecker {
    /**
     * A missing "Auto_Network" preference counts as the default value. With the default value,
     * only Wi-Fi or Ethernet allows an automatic update. Any other stored value allows any
     * connected network. For example, the default value on mobile data skips the first two
     * branches and returns !true, which is false. With no connection the result is false whatever
     * the preference.
     */
    public static boolean isAutoUpdateAllowed(Context context) {
        UpdateChecker.NetworkType network_type = UpdateChecker.getNetworkType(context);
        String default_network_type = context.getResources().getString(R.string.pref_content_key_default_network);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_network = pref.getString("Auto_Network", default_network_type);
        if (network_type == UpdateChecker.NetworkType.NETWORK_NOPE) {
            return false;
        } else if (pref_network.equals(default_network_type) && network_type == UpdateChecker.NetworkType.NETWORK_WIFI) {
            return true;
        } else
            return !pref_network.equals(default_network_type);
    }

    @SuppressLint("InlinedApi")
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo may give null when no network is active; the null test comes first,
        // so networkInfo is only dereferenced once it is known to be non-null.
        boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (!connected) {
            return NetworkType.NETWORK_NOPE;
        }

        boolean isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;

        if (isWiFi) {
            return NetworkType.NETWORK_WIFI;
        }

        return NetworkType.NETWORK_MOBILE;
    }

    /**
     * Records in currentInfo the version each listed file really has on disk. A file keeps
     * file.version only when its MD5 matches, and gets 0 when it is missing, differs or cannot be
     * read. The later version filters then re-download exactly the bad files. Locking on the class
     * stops two verifications from interleaving their shared records. Progress counts files, not
     * bytes: with 3 files the listener sees (3,0), (3,1) and (3,2).
     */
    public static void verifyFiles(SelfUpdateInfo newInfo, SelfUpdateInfo currentInfo, ProgressListener listener) throws InterruptedException {
        synchronized (UpdateChecker.class) {
            String destDir = Catalogueapp.getFilesDirectory();
            Collection<SelfUpdateInfo.UpdateFile> files = newInfo.getFiles();
            listener.onMessage(Catalogueapp.getInstance().getResources().getString(R.string.mes_update_files_integrity));
            // Starts at -1 because the increment at the top of the loop makes the first file index
            // 0.
            int progress = -1;
            byte[] buf = new byte[4096];

            // One digest serves all files. digest() resets it after each file, and a failed read
            // resets it too, so every file is hashed from a clean state.
            MessageDigest msgDigest = null;
            try {
                // MD5 must be present on every Java platform, so the checked exception is only
                // rewrapped.
                msgDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            for (SelfUpdateInfo.UpdateFile file : files) {
                progress++;
                // The interrupt is checked before each file; the flag is not cleared, and the
                // exception stops the loop with the remaining files untouched.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                listener.onProgress(files.size(), progress);

                // Plain string concatenation, not new File(dir, child), so the separator has to
                // come from destDir or from clientPath.
                File destFile = new File(destDir + file.clientPath);
                if (!destFile.exists()) {
                    currentInfo.setFileVersion(file.clientPath, 0);
                    continue;
                }

                FileInputStream in = null;
                try {
                    in = new FileInputStream(destFile);
                    DigestInputStream digestInputStream = new DigestInputStream(in, msgDigest);
                    while (digestInputStream.read(buf, 0, buf.length) != -1) ;
                    byte[] digest = digestInputStream.getMessageDigest().digest();

                    StringBuilder sb = new StringBuilder();
                    for (byte b : digest) {
                        // The byte is passed as a Byte, so %x prints it as 8-bit unsigned: -1
                        // becomes "ff" and 10 becomes "0a". This yields a 32-character lowercase
                        // string.
                        sb.append(String.format("%02x", b));
                    }

                    // The comparison is case-sensitive, so file.md5 must be lowercase hex to
                    // match.
                    if (!sb.toString().equals(file.md5)) {
                        currentInfo.setFileVersion(file.clientPath, 0);
                    } else {
                        currentInfo.setFileVersion(file.clientPath, file.version);
                    }

                    try {
                        digestInputStream.close();
                    } catch (IOException ignored) {
                    }

                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                } catch (IOException e) {
                    // An unreadable file is treated like a missing one and scheduled for download.
                    currentInfo.setFileVersion(file.clientPath, 0);
                    // A read that failed midway leaves its bytes in the shared digest.
                    msgDigest.reset();
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                }
            }
        }
    }

    /**
     * Both passes over info.getFiles() must apply the same filters (required category, newer
     * version), because the first pass sizes the arrays the second one fills. Files are fetched
     * into the cache directory and only moved into the files directory after all of them
     * downloaded. Error codes: 6 for a bad path or URL, 3 for network, read or proxy errors, 4 for
     * write or move errors, 2 for stream errors.
     */
    private static void downloadRequiredFiles(Context context, SelfUpdateInfo info, SelfUpdateInfo currentInfo, String host, int port, final ProgressListener listener) throws UpdateException.DownloadFailedException, InterruptedException {
        SparseArray<SelfUpdateInfo.UpdateCategory> categories = info.getCategories();

        // First pass: counts the files and sums their sizes so the arrays below can be allocated
        // with exact length.
        int filesCount = 0;
        long totalSize = 0;
        for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
            if (!file.hasRequiredCategory(categories)) {
                continue;
            }

            if (file.version <= currentInfo.getFileVersion(file.clientPath)) {
                continue;
            }

            filesCount++;
            totalSize += file.size;
        }
        // Nothing newer in a required category means no request is made at all.
        if (filesCount == 0) {
            return;
        }

        URL[] urls = new URL[filesCount];
        File[] dests = new File[filesCount];
        String[] md5Sums = new String[filesCount];
        File[] destFiles = new File[filesCount];

        int i = 0;
        for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
            if (!file.hasRequiredCategory(categories)) {
                continue;
            }

            if (file.version <= currentInfo.getFileVersion(file.clientPath)) {
                continue;
            }

            // Rejects any clientPath with a ".." segment, which would let the cache or files path
            // escape its directory.
            if (!hasNoParentSegments(file.clientPath)) {
                throw new UpdateException.DownloadFailedException(6, new IOException("Недопустимый путь файла: " + file.clientPath), info);
            }

            try {
                // The file's server name is used as the URL path on the same host and port as the
                // update description, always over https.
                urls[i] = new URL("https", host, port, file.filename);
            } catch (Exception e) {
                throw new UpdateException.DownloadFailedException(6, e, info);
            }
            // Staging file in the cache directory; destFiles at the same index is where it ends up
            // after the move loop.
            dests[i] = new File(Catalogueapp.getCacheDirectory(context), file.clientPath);
            md5Sums[i] = file.md5;
            destFiles[i] = new File(Catalogueapp.getFilesDirectory(), file.clientPath);
            i++;
        }

        IoUtils.ProgressListener httpListener = null;

        if (listener != null) {
            final long finalTotalSize = totalSize;
            httpListener = new IoUtils.ProgressListener() {
                int count = 0;

                @Override
                public void onProgress(long loadedSize) {
                    // Forwards only every 10th callback, and never one reporting 0 bytes. Calls 0,
                    // 10, 20 and so on reach the listener, with the precomputed total of all
                    // required files.
                    if (count % 10 == 0 && loadedSize > 0) {
                        listener.onProgress(finalTotalSize, loadedSize);
                    }
                    count++;
                }

                @Override
                public void onTotalBytes(long totalSize) {
                    // Each onTotalBytes call posts a fixed message to the listener instead of
                    // adjusting the total.
                    listener.onMessage("Произошла ошибка, потребуется повтор обновления");
                }
            };
        }

        try {
            // Unlike the optional download, sizes are passed as null and the last flag is true;
            // md5Sums is index-aligned with urls and dests.
            HttpRequester.downloadFiles(urls, dests, md5Sums, null, httpListener, true);
        } catch (IOException e) {
            throw new UpdateException.DownloadFailedException(3, e, info);
        } catch (IoUtils.ReadException e) {
            throw new UpdateException.DownloadFailedException(3, e, info);
        } catch (HttpRequester.ProxyAuthException e) {
            throw new UpdateException.DownloadFailedException(3, e, info);
        } catch (IoUtils.WriteException e) {
            throw new UpdateException.DownloadFailedException(4, e, info);
        } catch (IoUtils.StreamException e) {
            throw new UpdateException.DownloadFailedException(2, e, info);
        }

        // Runs only after every file downloaded. A failed move stops the loop, and files moved
        // earlier stay in the files directory.
        for (int k = 0; k < filesCount; k++) {
            File file = dests[k];
            File destFile = destFiles[k];

            // An existing target is deleted first; the delete result is not checked, so a leftover
            // file shows up as a failed move.
            if (destFile.exists()) {
                destFile.delete();
            }

            if (!IoUtils.moveFile(file, destFile)) {
                throw new UpdateException.DownloadFailedException(4, null, info);
            }
        }
    }

    /**
     * Splits on either slash or backslash and rejects any segment that is exactly "..". So
     * "img/../x" fails, while "img/..x" and "/img/a.png" pass. Empty segments from a leading slash
     * are allowed, and null is rejected.
     */
    private static boolean hasNoParentSegments(String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasEnoughSpace(SizeInfo sizeInfo) {
        // A negative need means the existing partial files exceed what is still to download, so no
        // space check is done.
        if (sizeInfo.neededBytes < 0) {
            return true;
        }
        long freeBytes = Catalogueapp.getAvailableBytes(Catalogueapp.getFilesDirectory());
        // Demands a 20% margin and a strict comparison: needing 100 MB passes only with more than
        // 120 MB free.
        return freeBytes > (long) (sizeInfo.neededBytes * 1.2);
    }

    /**
     * Returns two sums over files newer than currentInfo. totalBytes adds the sizes of files whose
     * categories pass isAllCategoriesChecked. neededBytes is the same sum minus the current length
     * of each newer file already on disk, including files outside the chosen categories. Example:
     * one checked file of 500 bytes with 300 on disk gives (500, 200). An unchecked newer file
     * with 300 on disk gives (0, -300). A null currentInfo counts every file as newer.
     */
    public static SizeInfo calculateDownloadSize(SelfUpdateInfo info, SelfUpdateInfo currentInfo, SparseArray<SelfUpdateInfo.UpdateCategory> categories) throws InterruptedException {
        String destDir = Catalogueapp.getFilesDirectory();
        // A null or empty selection falls back to the categories stored in info.
        if (categories == null || categories.size() == 0) {
            categories = info.getCategories();
        }
        int totalCategorySets = info.getCategorySets().length;

        long size = 0;
        long requiredSize = 0;
        for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
            // Thread.interrupted() clears the flag, so callers that need it must set it again, as
            // performUpdate does.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            if (currentInfo == null || file.version > currentInfo.getFileVersion(file.clientPath)) {
                if (file.isAllCategoriesChecked(categories, totalCategorySets)) {
                    size += file.size;
                    requiredSize += file.size;
                }

                // уже скачанная часть файла не требует места
                File destFile = new File(destDir + file.clientPath);
                if (destFile.exists()) {
                    requiredSize -= destFile.length();
                }
            }
        }

        return new SizeInfo(size, requiredSize);
    }

    /**
     * Returns the failure instead of throwing it, or null on success or when nothing qualifies. It
     * takes files with no required category whose categories pass isAllCategoriesChecked, and both
     * passes must keep the same three filters. Unlike the required download, files are written
     * straight into the files directory. An interrupt becomes code 5, which performUpdate turns
     * into UpdateAbortedException.
     */
    private static UpdateException downloadOptionalFiles(Context context, SelfUpdateInfo info, SelfUpdateInfo currentInfo, String host, int port, final ProgressListener listener) {
        // Categories come from info, so this relies on performUpdate having already applied the
        // user's saved selection.
        SparseArray<SelfUpdateInfo.UpdateCategory> categories = info.getCategories();

        int filesCount = 0;
        long totalSize = 0;
        for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
            if (file.hasRequiredCategory(categories)) {
                continue;
            }

            if (file.version <= currentInfo.getFileVersion(file.clientPath)) {
                continue;
            }

            // Third filter, absent from the required download: every file here must also pass the
            // category check against the number of category sets.
            if (!file.isAllCategoriesChecked(categories, info.getCategorySets().length)) {
                continue;
            }

            filesCount++;
            totalSize += file.size;
        }

        if (filesCount == 0) {
            return null;
        }

        URL[] urls = new URL[filesCount];
        File[] dests = new File[filesCount];
        String[] md5Sums = new String[filesCount];
        long[] sizes = new long[filesCount];

        int i = 0;
        for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
            if (file.hasRequiredCategory(categories)) {
                continue;
            }

            if (file.version <= currentInfo.getFileVersion(file.clientPath)) {
                continue;
            }

            if (!file.isAllCategoriesChecked(categories, info.getCategorySets().length)) {
                continue;
            }

            // A bad path is returned with code 3 here, whereas the required download uses code 6
            // for the same case.
            if (!hasNoParentSegments(file.clientPath)) {
                return new UpdateException.UpdateFailedException(3, new IOException("Недопустимый путь файла: " + file.clientPath), info);
            }

            try {
                urls[i] = new URL("https", host, port, file.filename);
            } catch (Exception e) {
                return new UpdateException.UpdateFailedException(3, e, info);
            }
            // Written straight to its final place by concatenation, so a partly downloaded file
            // stays in the files directory.
            dests[i] = new File(Catalogueapp.getFilesDirectory() + file.clientPath);
            md5Sums[i] = file.md5;
            // Expected sizes are passed here, and the last flag is false, unlike the required
            // download.
            sizes[i] = file.size;
            i++;
        }

        IoUtils.ProgressListener httpListener = null;
        if (listener != null) {
            final long finalTotalSize = totalSize;
            httpListener = new IoUtils.ProgressListener() {
                int count = 0;

                @Override
                public void onTotalBytes(long totalSize) {
                }

                @Override
                public void onProgress(long loadedSize) {
                    // Same throttling as the required download, but every 15th callback.
                    if (loadedSize > 0 && count % 15 == 0) {
                        listener.onProgress(finalTotalSize, loadedSize);
                    }
                    count++;
                }
            };
        }

        try {
            // An interrupt raised during the download is caught below and returned with code 5
            // instead of propagating.
            HttpRequester.downloadFiles(urls, dests, md5Sums, sizes, httpListener, false);
        } catch (IOException e) {
            return new UpdateException.UpdateFailedException(3, e, info);
        } catch (IoUtils.ReadException e) {
            return new UpdateException.UpdateFailedException(3, e, info);
        } catch (HttpRequester.ProxyAuthException e) {
            return new UpdateException.UpdateFailedException(3, e, info);
        } catch (IoUtils.WriteException e) {
            return new UpdateException.UpdateFailedException(4, e, info);
        } catch (IoUtils.StreamException e) {
            return new UpdateException.UpdateFailedException(2, e, info);
        } catch (InterruptedException e) {
            return new UpdateException.UpdateFailedException(5, e, info);
        }

        // Не удаляем неучтенные файлы

        return null;
    }

    /**
     * Walks the files directory depth-first, starting at the base when directory is null. Each
     * regular file is deleted when info.needsFileUpdate says so for its internal path, and its
     * version in info is set to 0 first. Files are handled before subdirectories at every level.
     */
    public static void deleteObsoleteFiles(String directory, SelfUpdateInfo info, SparseArray<SelfUpdateInfo.UpdateCategory> categories) {
        String baseDirectory = Catalogueapp.getFilesDirectory();

        String currentDirectory = directory;
        if (directory == null) {
            currentDirectory = baseDirectory;
        }
        File dir = new File(currentDirectory);
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });
        for (File file : files) {
            // The internal path is the absolute path with the base text cut out. With base
            // "/data/files", "/data/files/img/a.png" becomes "/img/a.png", the same form that
            // destDir + clientPath joins elsewhere.
            String internalPath = file.getPath().replace(baseDirectory, "");
            if (info.needsFileUpdate(internalPath, categories)) {
                info.setFileVersion(internalPath, 0);
                file.delete();
            }
        }

        File[] dirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                return pathname.isDirectory();
            }
        });
        for (File subDir : dirs) {
            deleteObsoleteFiles(subDir.getPath(), info, categories);
        }
    }

    /**
     * Fast path: when an MD5 of the installed update.xml is stored and the server's MD5 matches,
     * the full description is not fetched. The result then carries null info and false. Otherwise
     * any missing description is loaded, the local one from context and the server one from host
     * and port. Versions are then compared by inequality, so a lower server version also counts as
     * available.
     */
    public static UpdateCheckResult checkForUpdate(SelfUpdateInfo serverInfo, SelfUpdateInfo currentInfo, Context context, String host, int port) throws HttpRequester.RequestException {
        String currentMd5 = Catalogueapp.getCurrentUpdateXmlMd5();

        if (currentMd5 != null) {
            String remoteMd5;
            try {
                remoteMd5 = SelfUpdateInfo.downloadMd5(host, port);
            } catch (IOException e) {
                throw new HttpRequester.RequestException("Не удалось выполнить проверку обновлений", e);
            }
            if (currentMd5.equals(remoteMd5)) {
                return new UpdateCheckResult(null, false);
            }
        }

        if (currentInfo == null) {
            currentInfo = new SelfUpdateInfo(context);
        }

        if (serverInfo == null) {
            try {
                serverInfo = new SelfUpdateInfo(host, port);
            } catch (Throwable e) {
                // Catches Throwable, so parsing or runtime errors while building the server
                // description also surface as RequestException.
                throw new HttpRequester.RequestException("Не удалось выполнить проверку обновлений", e);
            }
        }

        if (serverInfo.getVersion() != currentInfo.getVersion()) {
            return new UpdateCheckResult(serverInfo, true);
        }

        return new UpdateCheckResult(serverInfo, false);
    }

    public static SelfUpdateInfo performUpdate(Context context, String defaultHost, int defaultPort, boolean showLastNews, ProgressListener listener, SelfUpdateInfo newInfo, SelfUpdateInfo currentInfo) throws HttpRequester.RequestException, UpdateException {
        try {
            // The first update pins the files directory and arms the daily check.
            if (Catalogueapp.isFirstRun()) {
                Catalogueapp.setFilesDirectory(Catalogueapp.getFilesDirectory());
                Catalogueapp.scheduleUpdateAlarm();
            }

            // Проверить доступность каталога для записи
            String destFilesPath = Catalogueapp.getFilesDirectory();
            File destFiles = new File(destFilesPath);
            // Only existence or creation is checked; a failure raises AccessException with code 1.
            if (!destFiles.exists() && !destFiles.mkdirs()) {
                String errorMessage = Catalogueapp.getFilesDirectory() + " недоступна для записи.";
                throw new UpdateException.AccessException(errorMessage, null, 1, newInfo);
            }

            if (currentInfo == null) {
                currentInfo = new SelfUpdateInfo(context);
            }

            // A version of 0 is treated as "not loaded", and the description is fetched from the
            // default host.
            if (newInfo == null || newInfo.getVersion() == 0) {
                newInfo = new SelfUpdateInfo(defaultHost, defaultPort);
            }

            // When nothing newer exists and no re-check is asked for, only obsolete files are
            // removed using the saved categories. The method then returns null, meaning nothing
            // was installed, and cleanup errors are only printed.
            if (!showLastNews && currentInfo.getVersion() >= newInfo.getVersion()) {
                try {
                    deleteObsoleteFiles(null, currentInfo, SelfUpdateInfo.UpdateCategory.loadCategories(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new UpdateException.UpdateAbortedException(new InterruptedException(), newInfo);
            }

            try {
                SparseArray<SelfUpdateInfo.UpdateCategory> currentCategories;
                currentCategories = SelfUpdateInfo.UpdateCategory.loadCategories(context);
                // The server's category sets are always saved. A saved user selection is applied
                // onto newInfo; with none, newInfo's categories become the saved selection.
                SelfUpdateInfo.UpdateCategorySet.saveSets(newInfo.getCategorySets(), context);
                // loadCategories gives an empty list, not null, when nothing is saved yet.
                if (currentCategories != null && currentCategories.size() > 0) {
                    newInfo.applyCategories(currentCategories);
                } else {
                    SelfUpdateInfo.UpdateCategory.saveCategories(newInfo.getCategories(), context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Reduces to showLastNews || version == 0. Files are re-hashed on a first install or
            // when a re-check is requested; otherwise currentInfo's recorded versions are trusted.
            if (currentInfo.getVersion() != 0 && showLastNews || currentInfo.getVersion() == 0) {
                listener.onMessage(Catalogueapp.getInstance().getResources().getString(R.string.mes_update_files_integrity));
                try {
                    verifyFiles(newInfo, currentInfo, listener);
                } catch (InterruptedException e) {
                    // The flag is restored before converting, so code up the stack can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    throw new UpdateException.UpdateAbortedException(e, newInfo);
                }
            }

            SizeInfo sizeInfo = null;
            try {
                // Uses newInfo's categories, which by now include the user's saved selection.
                sizeInfo = calculateDownloadSize(newInfo, currentInfo, newInfo.getCategories());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // An interrupt while sizing returns null with the flag set, not
                // UpdateAbortedException.
                return null;
            }
            boolean hasEnoughSpace = UpdateChecker.hasEnoughSpace(sizeInfo);

            // The session id ties this start record to the end record sent after a successful
            // save.
            int sessionId = Catalogueapp.newSession(newInfo.getVersion());
            sendStatistics(defaultHost, defaultPort, UpdateStage.start, sessionId, newInfo.getVersion(), sizeInfo.totalBytes);

            if (hasEnoughSpace) {
                listener.onMessage(Catalogueapp.getInstance().getResources().getString(R.string.mes_update_checked_files_download));
                try {
                    downloadRequiredFiles(context, newInfo, currentInfo, defaultHost, defaultPort, listener);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new UpdateException.UpdateAbortedException(ex, newInfo);
                }

                // Catches an interrupt that arrived during the required download but was not
                // thrown, before optional files start.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                    throw new UpdateException.UpdateAbortedException(new InterruptedException(), newInfo);
                }

                listener.onMessage(Catalogueapp.getInstance().getResources().getString(R.string.mes_update_unchecked_files_download));
                UpdateException exception = downloadOptionalFiles(context, newInfo, currentInfo, defaultHost, defaultPort, listener);
                if (exception != null) {
                    // An interrupt reported by the optional download, cause InterruptedException
                    // from code 5, becomes UpdateAbortedException; every other returned failure is
                    // thrown unchanged.
                    if (exception instanceof UpdateException.UpdateFailedException) {
                        if (exception.getCause() instanceof InterruptedException) {
                            // прерывание пробрасываем как UpdateAbortedException
                            throw new UpdateException.UpdateAbortedException((InterruptedException) exception.getCause(), newInfo);
                        } else {
                            throw exception;
                        }
                    } else {
                        throw exception;
                    }
                }

                // If newInfo is no longer valid after downloading, the method stops here, before
                // any cleanup, so nothing is deleted and update.xml is not saved.
                if (!newInfo.isValid()) {
                    throw new UpdateException.VersionChangedException("Версия на сервере изменилась за время обновления.", null, newInfo);
                }

                // Удаляем ненужные файлы
                deleteObsoleteFiles(null, newInfo, newInfo.getCategories());

                // Both flags are cleared before saving, so a failed save leaves them cleared while
                // update.xml is not updated.
                Catalogueapp.setUpdateUnsuccessful(context, false);
                Catalogueapp.setUpdateUnfinished(context, false);
                try {
                    newInfo.save();
                } catch (IOException e) {
                    throw new UpdateException.SaveFailedException("Не удалось сохранить файл update.xml", e, newInfo);
                }
                Catalogueapp.setError(0, 0, null);
                // Storing the new MD5 lets the next checkForUpdate stop at its fast path when the
                // server has not changed.
                Catalogueapp.setCurrentUpdateXmlMd5(newInfo.getMd5());
                sendStatistics(defaultHost, defaultPort, UpdateStage.end, sessionId, newInfo.getVersion(), 0);
                return newInfo;
            } else {
                // Reports the need with the same 20% margin the space check used: 50,000,000
                // needed bytes is reported as 60,000,000.
                throw new UpdateException.InsufficientSpaceException("Недостаточно места на устройстве", null, (long) (sizeInfo.neededBytes * 1.2D), newInfo);
            }
        } catch (HttpRequester.RequestException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps each path under src onto dest by removing src's absolute path text and prefixing
     * dest's: with src "/a" and dest "/b", "/a/x/y.txt" goes to "/b/x/y.txt". Directories recurse
     * into their children, and only files are moved, with parents created as needed. After the
     * first failure the && short-circuits, so the remaining entries are not moved.
     */
    private static boolean moveFilesRecursive(File src, File dest, File fileOrDirectory) {
        File destFile = new File(dest.getAbsolutePath() + fileOrDirectory.getAbsolutePath().replace(src.getAbsolutePath(), ""));
        boolean result = true;
        if (fileOrDirectory.isDirectory()) {
            for (String subFile : fileOrDirectory.list()) {
                result = result && moveFilesRecursive(src, dest, new File(fileOrDirectory.getAbsolutePath() + "/" + subFile));
            }
        } else {
            // The mkdirs result is ignored; the existence check right after decides, which also
            // covers parents that already existed.
            destFile.getParentFile().mkdirs();
            if (!destFile.getParentFile().exists()) {
                Log.w("SelfUpdater", "Не удалось создать дерево директорий при перемещении файлов " + destFile.getAbsolutePath());
                return false;
            }
            result = IoUtils.moveFile(fileOrDirectory, destFile);
        }

        if (!result) {
            Log.w("SelfUpdater", "Не удалось переместить файл " + fileOrDirectory.getAbsolutePath() + " из " + src.getAbsolutePath() + " в " + dest.getAbsolutePath());
        }
        return result;
    }

    /**
     * Same paths succeed at once without touching anything. Otherwise the unsuccessful flag is
     * raised for the duration of the move, so an interrupted move leaves it set. Both flags are
     * cleared afterwards only when the move succeeded and they were clear beforehand; a flag that
     * was already set stays set.
     */
    public static boolean moveStorage(Context context, File src, File dest) {
        if (src.equals(dest)) {
            return true;
        }

        if (!dest.canWrite()) {
            Log.d("SelfUpdater", "Путь " + dest.getAbsolutePath() + " недоступен для записи");
            return false;
        }

        if (!dest.canRead()) {
            Log.d("SelfUpdater", "Путь " + dest.getAbsolutePath() + " недоступен для чтения");
            return false;
        }

        if (!src.canRead()) {
            Log.d("SelfUpdater", "Путь " + src.getAbsolutePath() + " недоступен для чтения");
            return false;
        }

        boolean wasUnfinished = Catalogueapp.isUpdateUnfinished(context);
        boolean wasUnsuccessful = Catalogueapp.isUpdateUnsuccessful(context);
        Catalogueapp.setUpdateUnsuccessful(context, true);
        boolean movingResult = moveFilesRecursive(src, dest, src);
        if (!wasUnsuccessful && movingResult) {
            Catalogueapp.setUpdateUnsuccessful(context, false);
        }
        if (!wasUnfinished && movingResult) {
            Catalogueapp.setUpdateUnfinished(context, false);
        }

        return movingResult;
    }

    /**
     * Posts devid, family "a", app version and the message as form data; only the message is
     * URL-encoded. Every Throwable is printed and swallowed, so a report never fails the caller.
     * With async, the post runs on its own thread at priority NORM_PRIORITY - 2, which is 3.
     */
    public static void sendErrorReport(final String host, final int port, final String errorMessage, boolean async) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The multi-argument URI constructor quotes characters not allowed in a URI
                    // before the conversion to URL.
                    URL logUrl = new URI("https", null, host, port, "/run/regerror.php", null, null).toURL();
                    HttpRequester.postSync(logUrl,
                            "application/x-www-form-urlencoded",
                            ("devid=" + Catalogueapp.getDeviceUid() + "&family=a" + "&ver=" + Catalogueapp.getVersionCode() + "&msg=" + Uri.encode(errorMessage)).getBytes("UTF-8"),
                            true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        if (async) {
            Thread t = new Thread(runnable);
            t.setName("informMessageThread");
            t.setPriority(Thread.NORM_PRIORITY - 2);
            t.start();
        } else {
            runnable.run();
        }
    }

    /**
     * The default branch cannot be reached with the three current constants; it throws if a new
     * stage is added without a name here.
     */
    public static String stageName(UpdateStage stage) {
        String result;
        switch (stage) {
            case start:
                result = "START";
                break;
            case end:
                result = "END";
                break;
            case error:
                result = "ERROR";
                break;
            default:
                throw new RuntimeException(String.format("Нет сопоставления для метода %s", stage.toString()));
        }

        return result;
    }

    /**
     * Builds one form body from the stage, device, version and session, and posts it without
     * waiting. size is added only when non-zero, which is why the end record, passing 0, has none.
     * Error fields are added only while a non-zero error code is stored, and suberror and message
     * each only when present. Any failure while building or sending is printed and never thrown,
     * so statistics cannot abort an update.
     */
    public static void sendStatistics(final String host, final int port, final UpdateStage stage, final int sid, final int ver, final long size) {
        try {
            URL logUrl = new URI("https", null, host, port, "/run/regstat.php", null, null).toURL();
            StringBuilder sb = new StringBuilder();
            sb.append("METHOD").append("=").append(Uri.encode(stageName(stage)));
            sb.append("&").append("family").append("=").append("a");
            sb.append("&").append("devid").append("=").append(Catalogueapp.getDeviceUid());
            sb.append("&").append("v").append("=").append(Integer.toString(ver));
            sb.append("&").append("sid").append("=").append(Integer.toString(sid));
            if (size != 0) {
                sb.append("&").append("size").append("=").append(Long.toString(size));
            }

            int err = Catalogueapp.getErrorCode();
            if (err != 0) {
                sb.append("&").append("errno").append("=").append(Integer.toString(err));
                int suberr = Catalogueapp.getErrorSubCode();
                if (suberr != 0) {
                    sb.append("&").append("suberror").append("=").append(Integer.toString(suberr));
                }
                String errMessage = Catalogueapp.getErrorMessage();
                if (errMessage != null) {
                    sb.append("&").append("message").append("=").append(Uri.encode(errMessage));
                }
            }
            sb.append("&").append("apk_ver").append("=").append(
                    Catalogueapp.getVersionCode());

            HttpRequester.postAsync(logUrl,
                    "application/x-www-form-urlencoded",
                    sb.toString().getBytes("UTF-8"),
                    new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // Only a successful answer to an error record clears the stored error,
                            // so a failed delivery keeps it for the next statistics call.
                            if (response.isSuccessful()) {
                                if (stage == UpdateStage.error) {
                                    Catalogueapp.setError(0, 0, null);
                                }
                            }
                            // Closed for every response, successful or not, to release the
                            // connection.
                            response.close();
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public enum UpdateStage {
        start, end, error
    }

    public interface ProgressListener {
        /**
         * total and done are file counts when called from verifyFiles and byte counts during the
         * downloads.
         */
        void onProgress(long total, long done);

        void onMessage(String message);
    }

    /**
     * Pair of byte counts from calculateDownloadSize. neededBytes may be negative when the
     * existing partial files exceed the remaining download.
     */
    public static class SizeInfo implements Parcelable {
        public final long totalBytes;

        public final long neededBytes;

        public int describeContents() {
            return 0;
        }

        /**
         * Writes totalBytes then neededBytes; the Parcel constructor must read them back in this
         * same order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(totalBytes);
            dest.writeLong(neededBytes);
        }

        public static final Creator<SizeInfo> CREATOR
                = new Creator<SizeInfo>() {
            public SizeInfo createFromParcel(Parcel in) {
                return new SizeInfo(in);
            }

            public SizeInfo[] newArray(int size) {
                return new SizeInfo[size];
            }
        };

        private SizeInfo(Parcel in) {
            totalBytes = in.readLong();
            neededBytes = in.readLong();
        }

        public SizeInfo(long totalBytes, long neededBytes) {
            this.totalBytes = totalBytes;
            this.neededBytes = neededBytes;
        }
    }

    public enum NetworkType {
        NETWORK_NOPE, NETWORK_MOBILE, NETWORK_WIFI
    }

    public static final class UpdateCheckResult {
        /**
         * Null when checkForUpdate answered from the MD5 fast path without fetching the server
         * description.
         */
        public final SelfUpdateInfo updateInfo;
        /** True when the server's version differs from the installed one. */
        public final boolean updateAvailable;

        private UpdateCheckResult(SelfUpdateInfo updateInfo, boolean updateAvailable) {
            this.updateInfo = updateInfo;
            this.updateAvailable = updateAvailable;
        }
    }
}
