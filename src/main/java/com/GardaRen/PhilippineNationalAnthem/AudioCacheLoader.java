/*
 * Loads a saved cache file back into memory on the IntentService worker thread. It reads the whole
 * FILENAME file from the files dir into a byte array, loads that into a Parcel, and rebuilds an
 * AudioCacheMap through its CREATOR. Each request is answered by one broadcast: LOADED carrying
 * the map, or ERROR. Both echo the filename so a receiver can match the reply to its request.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME in the files dir, then
 * broadcasts LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
        File file = new File(getFilesDir(), filename);
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length, so readFully fills it with the whole file.
            // A missing file makes FileInputStream throw, which ends in ERROR.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // Without rewinding to 0, createFromParcel would start reading after the data just
            // loaded instead of at its leading count.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException e) {
            broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The Parcel came from the pool via obtain, so it is handed back on both the success
            // and the IOException path.
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
