/*
 * Opens the SQLite file at schema version 2 and creates the display, splash-screen and ad tables.
 * On any version change it drops and recreates all three, discarding stored rows. Callers get the
 * single instance from getInstance(Context) and use the public wrappers, each taking dbLock,
 * delegating to one DAO and turning an interrupted wait into a logged message and a false, null or
 * -1 result. Ad keys are formed here by appending "vad" or "vad_temp" to mainSid, which is how
 * AdDisplayDao.deleteByHash finds them again.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide helper owning the three DAOs. Each public method holds the fair lock dbLock,
 * and each DAO call also synchronizes on this helper.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * dbLock is reentrant, so onUpgrade's recreateTables can take it again while a method here
     * holds it and opens the database. Fairness hands it to waiters in arrival order; a wait
     * that is interrupted leaves it as it was.
     */
    private static final ReentrantLock dbLock = new ReentrantLock(true /* fair */);
    /**
     * Set by the first getInstance(Context) call; getInstance() returns it as is, so it is null
     * before that call.
     */
    static DatabaseHelper instance;

    /**
     * Synchronized on the class so that two first calls at once still build one helper; contexts
     * passed to later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Each DAO gets this helper both to open the database and as its lock object.
     */
    AdDao adDao = new AdDao(this);
    AdDisplayDao adDisplayDao = new AdDisplayDao(this);
    SplashScreenDao splashScreenDao = new SplashScreenDao(this);

    protected DatabaseHelper(Context context) {
        // The application context keeps the helper from holding an Activity; raising version 2
        // sends existing databases through onUpgrade.
        super(context.getApplicationContext(), "dalvavel_sdk.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON;");
        // Column names here must match the strings the DAOs read and write; a mismatch makes
        // getColumnIndex return -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS dalvavel_ad_display ( f_main_id INTEGER PRIMARY KEY NOT NULL, f_hash TEXT, f_add_count INTEGER, f_timestamp INTEGER, currentErrorWaitTimeSeconds INTEGER, f_state TEXT, f_is_closed INTEGER, f_expires INTEGER ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS vandimob_splash_screen ( f_main_id INTEGER PRIMARY KEY NOT NULL, f_hash TEXT, f_timestamp INTEGER, currentErrorWaitTimeSeconds INTEGER, f_is_closed INTEGER, f_expires INTEGER ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS dalvavel_ad ( f_main_id INTEGER PRIMARY KEY NOT NULL, f_main_sid TEXT, f_hash TEXT, f_size_x INTEGER, f_size_y INTEGER, f_delay INTEGER, f_show INTEGER, f_repeat INTEGER, f_close INTEGER, f_interval INTEGER, f_error_time INTEGER, f_ad_json TEXT, f_ad_json_url TEXT, f_port_url TEXT, f_land_url TEXT, f_landing_url TEXT, f_clicks TEXT, f_hits TEXT, f_landing_html INTEGER, f_js_source TEXT, f_debug INTEGER, f_is_parsed_success INTEGER, f_is_json_null_empty INTEGER, f_ad_type INTEGER, f_publisher_id TEXT, f_preloading_land_url TEXT, f_preloading_port_url TEXT, f_show_close_button INTEGER, f_web_land_html TEXT, f_web_port_html TEXT, f_web_js_html TEXT, f_ad_height INTEGER, f_body_html TEXT ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored, so every upgrade ends with the same empty tables.
        recreateTables(db);
    }

    /**
     * If the wait for dbLock is interrupted, no table is dropped, the message is logged in debug
     * mode and the interrupt flag is set again.
     */
    protected void recreateTables(SQLiteDatabase db) {
        try {
            dbLock.lockInterruptibly();
            db.execSQL("DROP TABLE IF EXISTS dalvavel_ad_display");
            db.execSQL("DROP TABLE IF EXISTS vandimob_splash_screen");
            db.execSQL("DROP TABLE IF EXISTS dalvavel_ad");
            onCreate(db);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            // lockInterruptibly can throw before taking the lock, so unlock is guarded to avoid an
            // IllegalMonitorStateException.
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
    }

    /**
     * The null checks only log and the save still runs; a null hash always logs, while a null
     * options hash logs only in debug mode.
     */
    public boolean saveAdDisplay(String hash, AdDisplayOptions options) {
        try {
            dbLock.lockInterruptibly();
            if (hash == null || (options.getHash() == null && AdUtils.debugEnabled)) {
                Log.v("VA", "hash is null");
            }
            return adDisplayDao.save(hash, options);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            // Restores the interrupt status that the thrown InterruptedException cleared, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        // Reached only after an interrupted wait.
        return false;
    }

    /**
     * Null here means no row, an expired row, or an interrupted wait; the caller cannot tell these
     * apart.
     */
    public AdDisplayOptions getAdDisplay(String hash) {
        try {
            dbLock.lockInterruptibly();
            return adDisplayDao.findByHash(hash);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return null;
    }

    public boolean saveSplashScreen(String hash, AdLoadOptions options) {
        try {
            dbLock.lockInterruptibly();
            if (hash == null || (options.getHash() == null && AdUtils.debugEnabled)) {
                Log.v("VA", "hash is null");
            }
            return splashScreenDao.save(hash, options);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return false;
    }

    /**
     * Same lock handling as getAdDisplay, reading the splash-screen table instead.
     */
    public AdLoadOptions getSplashScreen(String hash) {
        try {
            dbLock.lockInterruptibly();
            return splashScreenDao.findByHash(hash);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return null;
    }

    /**
     * Looks up mainSid + "vad"; a null mainSid becomes the key "nullvad" through string
     * concatenation.
     */
    public AdConfigBuilder getAd(String mainSid) {
        try {
            dbLock.lockInterruptibly();
            return adDao.findByMainSid(mainSid + "vad");
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return null;
    }

    /**
     * Reads the "vad_temp" key, which saveTempAd writes and deleteTempAd removes.
     */
    public AdConfigBuilder getTempAd(String mainSid) {
        try {
            dbLock.lockInterruptibly();
            return adDao.findByMainSid(mainSid + "vad_temp");
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return null;
    }

    /**
     * Stores under mainSid + "vad"; the preceding check only logs, so a null mainSid still saves
     * under "nullvad".
     */
    public boolean saveAd(String mainSid, AdConfigBuilder adViewParams) {
        try {
            dbLock.lockInterruptibly();
            if (mainSid == null || (adViewParams.getPlacementId() == null && AdUtils.debugEnabled)) {
                Log.v("VA", "hash is null");
            }
            return adDao.save(mainSid + "vad", adViewParams);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return false;
    }

    public boolean saveTempAd(String mainSid, AdConfigBuilder adViewParams) {
        try {
            dbLock.lockInterruptibly();
            if (mainSid == null || (adViewParams.getPlacementId() == null && AdUtils.debugEnabled)) {
                Log.v("VA", "hash is null");
            }
            return adDao.save(mainSid + "vad_temp", adViewParams);
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return false;
    }

    /**
     * Returns the rows deleted, or -1 after an interrupted wait, so 0 still means no matching row.
     */
    public int deleteTempAd(String mainSid) {
        try {
            dbLock.lockInterruptibly();
            return adDao.deleteByMainSid(mainSid + "vad_temp");
        } catch (InterruptedException e) {
            if (AdUtils.debugEnabled) {
                Log.w("AcmeAds", "Acqduire lock was interrupted by InterruptedException. Store might be in incorrect state.");
            }
            Thread.currentThread().interrupt();
        } finally {
            if (dbLock.isHeldByCurrentThread()) dbLock.unlock();
        }
        return -1;
    }
}
