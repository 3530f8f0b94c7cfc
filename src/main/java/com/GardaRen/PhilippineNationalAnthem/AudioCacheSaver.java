/*
 * Persists an AudioCacheMap on the IntentService worker thread. It writes the map into a pooled
 * Parcel, marshals that to bytes, and writes the bytes over FILENAME in the files dir. It then
 * sends one broadcast, SAVED or ERROR, carrying the filename. AudioCacheLoader reads the same
 * format back.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an Intent's AUDIO_CACHE, in its Parcel form, to FILENAME in the files dir, then
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        // FileOutputStream truncates an existing file, so each save replaces the previous one. If
        // the name is a directory it throws, which is reported as ERROR.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            // Returns the pooled Parcel whether the write succeeded or threw.
            parcel.recycle();
        }
        Intent broadcast = new Intent();
        // The result string completes the action name, giving either the SAVED or the ERROR
        // action.
        broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
