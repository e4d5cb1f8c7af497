/*
 * Wraps WorkManager for RennevelSyncWorker. Every request needs a connected network and carries a
 * manual flag as input data. The one-time entry points differ only in the policy and flag they
 * pass to once, which first inspects the unique one-time chain. The periodic schedule is enabled
 * and cancelled separately under its own name.
 */
package com.rennevel.canvassinggo;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Schedules RennevelSyncWorker. One-time runs share one unique name, so a run that is already
 * queued is not doubled and two never run side by side: a request during a run is chained to run
 * once after it. The periodic auto sync has its own name.
 */
final class SyncWork {
    static final String ONCE = "rennevel-sync";
    static final String PERIODIC = "rennevel-auto-sync";

    private SyncWork() {}

    private static Constraints network() { return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(); }

    private static Data input(boolean manual) { return new Data.Builder().putBoolean("manual", manual).build(); }

    private static void once(Context context, ExistingWorkPolicy policy, boolean manual) {
        WorkManager work = WorkManager.getInstance(context);
        // While a run is going, a request is chained after it; a run already waiting there takes it.
        boolean running = false, waiting = false;
        try {
            // get blocks until WorkManager has answered the query.
            for (WorkInfo info : work.getWorkInfosForUniqueWork(ONCE).get()) {
                running |= info.getState() == WorkInfo.State.RUNNING;
                waiting |= info.getState() == WorkInfo.State.BLOCKED;
            }
        } catch (ExecutionException | InterruptedException unknown) {
            // With the state unknown, the request goes with its own policy.
        }
        // With one run going and one waiting, a new request would add nothing, so it is dropped.
        // For example, three requests during a run still leave a single run after it.
        if (running && waiting) return;
        // While a run is going, APPEND_OR_REPLACE chains the request after it. Otherwise the
        // caller's policy applies: KEEP leaves a queued run in place, and REPLACE cancels it and
        // queues this one.
        work.enqueueUniqueWork(ONCE, running ? ExistingWorkPolicy.APPEND_OR_REPLACE : policy, new OneTimeWorkRequest.Builder(RennevelSyncWorker.class).setConstraints(network()).setInputData(input(manual)).build());
    }

    /** An automatic run, after a change while auto sync is on. */
    static void enqueue(Context context) { once(context, ExistingWorkPolicy.KEEP, false); }

    /** A manual run, which proceeds even when auto sync is off. */
    static void enqueueManual(Context context) { once(context, ExistingWorkPolicy.KEEP, true); }

    /** "Sync now": a manual run that replaces one still queued. */
    static void enqueueNow(Context context) { once(context, ExistingWorkPolicy.REPLACE, true); }

    /** The follow-up run for records left by the 20-record cap, chained after the running worker. */
    static void enqueueMore(Context context, boolean manual) { once(context, ExistingWorkPolicy.APPEND_OR_REPLACE, manual); }

    /** Periodic auto sync; an existing schedule is kept. The first run starts right away. */
    static void enable(Context context) {
        // MIN_PERIODIC_INTERVAL_MILLIS is WorkManager's shortest allowed period. With KEEP, a
        // second enable leaves the existing schedule and its timing unchanged.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(RennevelSyncWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).setConstraints(network()).setInputData(input(false)).build());
    }

    /**
     * Only the periodic work is cancelled; a queued or running one-time run goes on.
     */
    static void disable(Context context) { WorkManager.getInstance(context).cancelUniqueWork(PERIODIC); }
}
