package com.selbeto.downloadkeek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Sites;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device's part for the start and the tests: mounted external storage with its public folders,
 * the storage permission granted, the network (the sites stand-in), and a main looper run until
 * background work has ended.
 */
public class Device {

    private static final String[] PUBLIC_FOLDERS = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_DCIM};

    public static void prepare() {
        Sites.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String folder : PUBLIC_FOLDERS) {
            Environment.getExternalStoragePublicDirectory(folder).mkdirs();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper, moving its clock on, until no AsyncTask has run for a second and a
     * half, or two minutes have passed.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 120_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (pool.getActiveCount() > 0 || pool.getQueue().size() > 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
