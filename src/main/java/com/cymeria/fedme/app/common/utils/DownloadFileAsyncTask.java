package com.cymeria.fedme.app.common.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.cymeria.fedme.app.common.log.Milog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Result is null on success or cancellation, otherwise an error message, which onFinish receives.
 */
public class DownloadFileAsyncTask extends AsyncTask<String, Integer, String> {
    private Context context;
    DownloadFileAsyncTaskListener listener;
    private PowerManager.WakeLock mWakeLock;
    int lastupdate=0;
    String fileName=null;

    public DownloadFileAsyncTask (Context _context, String _fileName, DownloadFileAsyncTaskListener _listener){
        context=_context;
        this.listener = _listener;
        fileName=_fileName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running while the screen is off; it is released in
        // onPostExecute, or in onCancelled when the task is cancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            // Writes to the external cache directory; if that is null the path begins with "null/"
            // and opening the file fails.
            output = new FileOutputStream(context.getExternalCacheDir() + File.separator + fileName);

            // 100 KB read buffer.
            byte data[] = new byte[1024*100];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // A partly written file is left in place on cancel.
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                {
                    // Progress is published only on exact multiples of 5, so with 100 KB chunks
                    // many steps can be skipped; a 1000-byte file read in one chunk gives 100.
                    int progress=(int) (total * 100 / fileLength);
                    if(progress%5==0) {
                        publishProgress(progress);
                    }
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception becomes the result string; a partial file may remain.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... _progress) {
        super.onProgressUpdate(_progress);
        int progress=_progress[0];
        // Skips repeated values, since the same percentage can be published by several chunks.
        if(lastupdate!=progress) {
            lastupdate = progress;
            Milog.d("onProgressUpdate: "+progress);
            listener.onProgressUpdate(progress);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        listener.onFinish(result);
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    public interface DownloadFileAsyncTaskListener {
        public void onFinish(String error);

        public void onProgressUpdate(int progress);
    }
}
