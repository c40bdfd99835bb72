package com.dalvavel.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 *  This class implements a cache for bitmaps. It is used for caching ads banners on user's devices.
 *
 *  Access to the cache files is guarded by a lock, so it can be used on multiple threads simultaneously.
 */
class BitmapCache {
    /**
     * A fair lock lets one holder in at a time, and waiters get it in arrival order. A wait that
     * is interrupted leaves it as it was.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Cache file names are the sanitized identifier, then this marker, then the expiry in epoch
     * milliseconds, for example "a-b----DalvavelBitmapCache----5000".
     */
    private static String cacheMarker = "----DalvavelBitmapCache----";
    private static final Pattern markerPattern = Pattern.compile(".*"+cacheMarker);

    private static String cacheDirName = "cached_banner_bitmpas";

    /**
     * These characters become "-", so names have no path separators or extension dots; "a.b/c"
     * becomes "a-b-c".
     */
    private static String invalidChars = "|\\?*<\":>+/'.";
    private static final Pattern invalidCharsPattern = Pattern.compile("[" +invalidChars+"]");

    // Lists the files in the cache folder; never returns null.
    private static File[] listCacheFiles(Context context, boolean debugLoggingEnabled) {
        // listFiles gives null when the folder could not be created or read.
        File[] res = getCacheFolder(context).listFiles();
        if (res == null) {
            return new File[0];
        }
        return res;
    }

    //Load bitmap from cache, if expired, returns null
    public static Bitmap loadBitmap(Context context, String identifier, boolean debugLoggingEnabled) {
        Bitmap res = null;
        try {
            lock.lockInterruptibly();
            File[] cacheFiles = listCacheFiles(context, debugLoggingEnabled);
            identifier = sanitizeFileName(identifier);
            for (int i = 0; i < cacheFiles.length; i++) {
                // The match is by substring, so any file whose name contains the sanitized
                // identifier counts. An empty identifier matches every file.
                if (cacheFiles[i].getName().contains(identifier)) {
                    // A file whose expiry equals the current time already counts as expired here,
                    // while cleanup keeps it until the time is strictly past.
                    if (System.currentTimeMillis() >= extractExpiry(cacheFiles[i].getName(), debugLoggingEnabled)) {
                        continue;
                    }
                    try {
                        // The loop does not stop at a hit, so with several valid matches the last
                        // one in listing order wins.
                        res = BitmapFactory.decodeFile(cacheFiles[i].getAbsolutePath());
                    }
                    catch (Exception e) {
                        if (debugLoggingEnabled) {
                            Log.i("Dalvavel BitmapCache", "Error decoding bitmap.");
                            e.printStackTrace();
                        }
                        res = null;
                    }
                }
            }
        } catch (InterruptedException e) {
            if (debugLoggingEnabled) {
                Log.w("Dalvavel", "Acquire lock was interrupted by InterruptedException. Cache might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        return res;
    }


    // Delete all expired files from cache.
    // This will remove all cache files for which the timestamp in file name is smaller than
    // the current time.
    //
    // This may take some time to complete. Calling this method will start a cleanup task in
    // a new thread and return immediately without waiting until cleanup is complete.
    public static void cleanExpiredInBackground(Context context, boolean debugLoggingEnabled) {
        (new Thread(new CacheCleanupTask(context, debugLoggingEnabled))).start();
    }

    public static String sanitizeFileName(String name) {
        return invalidCharsPattern.matcher(name).replaceAll("-");
    }
    // The caching method.
    // The expiry date is stored in the file name. If the HTTP date string can't be parsed,
    // the expiry becomes 0 and the file is treated as already expired.
    //
    // This method locks the cache for the duration of saving the file, if the
    // cache is already locked, it will block until the lock is released. Finally,
    // this method runs a cleanup task in a new thread.
    public static void saveBitmap(Context context, String identifier, String expiryDate, Bitmap bitmap, boolean debugLoggingEnabled) {
        // This lowers the priority of the calling thread itself, and the method blocks on the lock
        // and file I/O, so it belongs on a worker thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            lock.lockInterruptibly();
            if (debugLoggingEnabled) {
                Log.i("Dalvavel BitmapCache", "Caching bitmap async.");
            }
            identifier = sanitizeFileName(identifier);
            // Same identifier and expiry overwrite an earlier file; a different expiry adds
            // another file beside it.
            String fullPath = getCacheFolder(context).getAbsolutePath()+"/"+identifier+cacheMarker+ parseHttpDate(expiryDate, debugLoggingEnabled);
            FileOutputStream out = null;
            try {
                // A null bitmap writes nothing, but cleanup still runs.
                if (bitmap != null) {
                    out = new FileOutputStream(fullPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                if (debugLoggingEnabled) {
                    Log.i("Dalvavel BitmapCache", "Error while caching:");
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    if (debugLoggingEnabled) {
                        Log.i("Dalvavel BitmapCache", "Error while caching:");
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
            if (debugLoggingEnabled) {
                Log.w("Dalvavel", "Acquire lock was interrupted by InterruptedException. Cache might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        // Started after the release; the cleanup thread acquires the same lock.
        cleanExpiredInBackground(context, debugLoggingEnabled);
    }

    private static class CacheCleanupTask implements Runnable {
        Context context;
        boolean debugLogging;

        public CacheCleanupTask(Context context, boolean debugLogging) {
            this.context = context;
            this.debugLogging = debugLogging;
        }

        @Override
        public void run() {
            try {
                lock.lockInterruptibly();
                File[] cacheFiles = listCacheFiles(context, debugLogging);
                long now = System.currentTimeMillis();
                for (int i = cacheFiles.length-1; i >= 0; i--) {
                    String name = cacheFiles[i].getName();
                    // Files without the marker are left alone here, unlike in clearCache.
                    if (!name.contains(cacheMarker)) {
                        continue;
                    }
                    // A file saved with an unparsable date has expiry 0, so the first cleanup
                    // after saving removes it.
                    if (extractExpiry(name, debugLogging) < now) {
                        cacheFiles[i].delete();
                        if (debugLogging) {
                            Log.i("Dalvavel BitmapCache", "Deleting expired cached bitmap.");
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                if (debugLogging) {
                    Log.w("Dalvavel", "Acquire lock was interrupted by InterruptedException. Cache might be in incorrect state.");
                }
                Thread.currentThread().interrupt();
            }
            finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }
    }

    /**
     * Parse a HTTP date string to milliseconds, from EPOCH start.
     * Uses Day Month Year Hour:Minute:Second TimeZone format.
     * @param date HTTP formatted date string
     * @param debugLoggingEnabled Enable printing of debug messages
     */
    public static long parseHttpDate(String date, boolean debugLoggingEnabled) {
        long res = 0;
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. Locale.US
            // lets English day and month names parse whatever the device locale is.
            SimpleDateFormat sdf =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            // A null or malformed date ends up in the catch and yields 0.
            res = sdf.parse(date).getTime();
        }
        catch (Exception e) {
            if (debugLoggingEnabled) {
                Log.i("Dalvavel BitmapCache", "Error parsing expiry date: ");
                e.printStackTrace();
            }
        }
        return res;
    }

    // Get the cache folder inside the app's cache dir, creating it if needed
    private static File getCacheFolder(Context context){
        // The mkdir result is not checked; a folder that is missing afterwards shows up as an
        // empty listing.
        File res = new File(context.getCacheDir().getAbsolutePath()+"/"+cacheDirName);
        if (!res.exists()) {
            res.mkdir();
        }
        return res;
    }

    //Extract UTC expiry date from file name
    private static long extractExpiry(String filename, boolean debugLoggingEnabled) {
        long res = 0;
        // The greedy ".*" strips everything up to the last marker, so only the digits after it
        // remain.
        filename = markerPattern.matcher(filename).replaceAll("");
        try {
            // A name without the marker keeps its text, fails to parse, and yields 0, which counts
            // as expired.
            res = Long.parseLong(filename);
        } catch (Exception e) {
            if (debugLoggingEnabled) {
                Log.i("Dalvavel BitmapCache", "Couldn't get expiry time from file name.");
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Delete all files from cache.
     * This method delete all files from cache dir, including files that don't belong to the
     * cache.
     * This method locks the cache for the duration of deleting all files, if the cache is
     * already locked, it will block until the lock is released.
     */
    @WorkerThread
    public static void clearCache(@NonNull  Context context, boolean debugLoggingEnabled) {
        // This blocks until the lock is free and then does file I/O, hence the worker-thread
        // annotation.
        try {
            lock.lockInterruptibly();
            File[] cacheFiles = listCacheFiles(context, debugLoggingEnabled);
            for (int i = cacheFiles.length-1; i >= 0; i--) {
                cacheFiles[i].delete();
            }
        }
        catch (InterruptedException e) {
            if (debugLoggingEnabled) {
                Log.w("Dalvavel", "Acquire lock was interrupted by InterruptedException. Cache might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        }
        finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }
}
