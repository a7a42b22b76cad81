package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;

import app.playback2.EnvironmentFactory;
import reporting.PlayActivityEvent;
import reporting.PlayEventDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores the play-activity events that are enqueued as background work, one after another on a
 * worker thread, in the process's one PlayEventDatabase.
 */
public final class ReportingServiceApi26 {
    public static final String ACTION_PLAY_ACTIVITY = "com.apple.android.music.playback.reporting.PLAY_ACTIVITY";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ReportingServiceApi26");
        thread.setDaemon(true);
        return thread;
    });
    private static Context databaseContext;
    private static PlayEventDatabase database;

    private ReportingServiceApi26() {
    }

    public static void enqueueWork(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        worker.execute(() -> handleWork(applicationContext, intent));
    }

    /**
     * Runs on the worker thread. The database is opened on first use for the application context.
     */
    private static void handleWork(Context context, Intent intent) {
        if (!ACTION_PLAY_ACTIVITY.equals(intent.getAction())) {
            return;
        }
        PlayActivityEvent event = (PlayActivityEvent) intent.getSerializableExtra("playActivityEvent");
        if (event == null) {
            return;
        }
        if (database == null || databaseContext != context) {
            databaseContext = context;
            database = new PlayEventDatabase(EnvironmentFactory.createEnvironment(context));
        }
        database.insertEvent(event);
    }
}
