package com.splunk.mint;

import android.app.Application;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Splunk Mint crash-reporting SDK, which no registry serves: only the members the
 * app calls (MintSprig, LoginActivity). It sends nothing anywhere. It keeps the open transactions
 * in memory, keyed by the id transactionStart hands out, and logs how each one ends and each
 * breadcrumb left.
 */
public final class Mint {
    private static final String TAG = "Mint";
    private static final Map<String, Transaction> OPEN = new ConcurrentHashMap<>();
    private static volatile boolean started;

    private Mint() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        started = true;
        Log.i(TAG, "session started for " + application.getPackageName());
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        if (started) Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    /**
     * Opens a transaction and returns its id; before initAndStartSession nothing is opened.
     */
    public static String transactionStart(String name) {
        String id = UUID.randomUUID().toString();
        if (started) OPEN.put(id, new Transaction(name, System.currentTimeMillis()));
        return id;
    }

    public static void transactionStop(String id) {
        end(id, "stopped");
    }

    public static void transactionCancel(String id, String reason) {
        end(id, "cancelled: " + reason);
    }

    private static void end(String id, String how) {
        Transaction transaction = OPEN.remove(id);
        if (transaction == null) return;
        Log.i(TAG, transaction.name + " " + how + " after "
                + (System.currentTimeMillis() - transaction.start) + " ms");
    }

    private static final class Transaction {
        final String name;
        final long start;

        Transaction(String name, long start) {
            this.name = name;
            this.start = start;
        }
    }
}
