/*
 * Downloads one HTTP resource per request into a file and announces each outcome by broadcast.
 * onStartCommand, on the main thread, compares a CANCEL's URI with downloadingURI and raises the
 * cancelled flag. The copy loop in onHandleIntent checks that flag before each read, which is why
 * both fields are volatile. Bytes go to a ".part" file that is renamed over the target only after
 * a full, uncancelled read. broadcast builds the action name from the outcome and attaches only
 * the extras that outcome carries.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * IntentService: downloads FROM_URI to TO_PATH one intent at a time on its worker thread and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main
 * thread, so a CANCEL for the URI being downloaded is seen while the download runs.
 */
public class FileDownloader extends IntentService {
    /**
     * Null when idle; set only for the length of one onHandleIntent run and cleared in its finally
     * block.
     */
    private volatile String downloadingURI = null;
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent also reaches onHandleIntent, where it does nothing.
        if (null != intent && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
            // A CANCEL for any other URI, or one that arrives while nothing is downloading, is
            // ignored; intents already queued for that URI still run later.
            if (fromURI != null && fromURI.equals(downloadingURI))
                cancelled = true;
        }
        // Every intent is passed on, CANCEL included, so that the IntentService queues it and does
        // its per-start stop bookkeeping.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action marks a control intent such as CANCEL; only intents with no action are
        // downloads.
        if (null == intent || intent.getAction() != null)
            return;
        String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.UNACCEPTABLE_MIME_TYPES");

        // cancelled is cleared before downloadingURI is set, so a CANCEL for this URI is never lost.
        cancelled = false;
        downloadingURI = fromURI;
        File file = new File(toPath);
        // The download goes to a side file, so a file at TO_PATH is always complete.
        File part = new File(toPath + ".part");
        try {
            // Without OVERWRITE, an existing file at TO_PATH is reported DOWNLOADED at once, with
            // no DOWNLOADING broadcast and no network request.
            if (overwrite || !file.exists()) {
                broadcast("DOWNLOADING", fromURI, toPath, autoplay, null);
                HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
                try {
                    if (accept != null)
                        connection.setRequestProperty("Accept", accept);
                    int code = connection.getResponseCode();
                    // Any status outside 200–299 fails: for example 404 / 100 = 4, so it throws
                    // and ends as an ERROR broadcast.
                    if (code / 100 != 2)
                        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                    String type = connection.getContentType();
                    if (type != null && unacceptable != null) {
                        // Parameters are dropped and the type is lowercased, so "Audio/MPEG;
                        // charset=x" becomes "audio/mpeg" before the lookup; list entries must
                        // therefore be lowercase and carry no parameters.
                        type = type.split(";")[0].trim().toLowerCase(Locale.US);
                        if (unacceptable.contains(type))
                            throw new IOException("Unacceptable content type " + type + ": " + fromURI);
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        // cancelled is tested before each read, so a cancel takes effect after at
                        // most one more buffer of up to 8 KB, or after a read that is already
                        // blocking.
                        while (!cancelled && (n = in.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // A cancelled copy leaves a truncated .part file, which is removed; CANCELLED
                // carries no TO_PATH and no autoplay.
                if (cancelled) {
                    part.delete();
                    broadcast("CANCELLED", fromURI, null, false, null);
                    return;
                }
                // A failed rename goes through the same catch, which deletes the part file and
                // broadcasts ERROR.
                if (!part.renameTo(file))
                    throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", fromURI, toPath, autoplay, null);
        } catch (IOException e) {
            part.delete();
            // Falls back to toString when getMessage is null, so ERROR always carries some text.
            broadcast("ERROR", fromURI, null, false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Cleared whatever the outcome, so a later CANCEL cannot match a finished download.
            downloadingURI = null;
        }
    }

    private void broadcast(String what, String fromURI, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent();
        // For example, what "DOWNLOADED" gives the action "…FileDownloader.broadcast.DOWNLOADED".
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", fromURI);
        if (toPath != null)
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", toPath);
        // AUTOPLAY is attached only to DOWNLOADED; the flag passed with DOWNLOADING is not sent.
        if ("DOWNLOADED".equals(what))
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", autoplay);
        if (errorMessage != null)
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
