/*
 * Downloads a URL in the background into a "picasso-cache" folder under the app cache directory,
 * reporting progress as a percentage and handing the finished file's absolute path to a listener.
 * A finished "<cacheKey>.gif" is returned at once if it already exists. Otherwise the body streams
 * into "<cacheKey>_.gif", and that file is renamed to the finished name only after the whole body
 * has been read. onPostExecute calls the done listener whatever the result, so setDlistener must
 * be called before execute.
 */
package com.zenredex.util;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileToBeFetched extends
        AsyncTask<Object, Long, String> {
    /**
     * cacheKey names both the temporary and the finished file, so two tasks with the same key
     * write to the same files.
     */
    public String url=null,cacheKey;
    public Context cxt=null;
    public IamDoneListener dlistener;
	public FileToBeFetchedListener listener;
    public FileToBeFetched(String url,
                           String cacheKey,Context cxt) {
        this.url = url;
        this.cacheKey = cacheKey;
        this.cxt=cxt;

    }

    /**
     * Told when a task has finished, whether or not it succeeded, so its owner can drop it.
     */
    public interface IamDoneListener {
        void pleaseKillMe(FileToBeFetched fileToBeFetched);
    }

    public void setDlistener(IamDoneListener dlistener) {
        this.dlistener = dlistener;
    }

    /**
     * The boolean only decides whether a debug log line is written; the listener is stored either
     * way.
     */
    public void setUpdatesListener(
            FileToBeFetchedListener listener, boolean b) {
        if (b)
            android.util.Log.d("hi", "asd");
        this.listener = listener;
    }

    /**
     * Returns the finished file's absolute path, or null on a non-200 status, an IOException, a
     * cancellation or a failure while copying.
     */
    protected String doInBackground(Object... objects) {
        InputStream is = null;
        OutputStream os = null;
        File f;
        File ff;
        Response response;

        try {
            /**
             * Notice that I create a temporary file, to simultaneously cache
             * the new image being downloaded from the network.
             */
            File cacheDirectory = new File(cxt.getCacheDir(), "picasso-cache");
            cacheDirectory.mkdirs();
            // Because only a fully read body is renamed to ff, an existing ff means an earlier
            // download completed.
            f = new File(cacheDirectory, cacheKey+"_.gif");
            ff = new File(cacheDirectory, cacheKey+".gif");
////////////////////// checking if the file exists or not /////////////////
            if(ff.exists()){
                // Called directly rather than through publishProgress, so the listener gets 1/1,
                // which is 100, on the worker thread.
                onProgressUpdate(new Long(1), new Long(1));
               return ff.getAbsolutePath();
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            response = client.newCall(request).execute();
            // Any other status, including other 2xx codes, yields null and writes no file.
            if(response.code()!=200)
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            is = response.body().byteStream();
            byte[] b = new byte[4096];
            long fileSize = response.body().contentLength();
            os = new FileOutputStream(f);

            long total = 0;
            // publishProgress hands the bytes written so far and the total to onProgressUpdate on
            // the UI thread.
            publishProgress((long) 0, fileSize);

/////////////////////////////////////// working at the body of file /////////////////////

            while (true) {
                int count = is.read(b);
                if (count == -1)
                    break;
                os.write(b,0,count);
                total += count;
                publishProgress(total, fileSize);
                // Cancellation is checked after each 4096-byte chunk; the partial temporary file
                // is left but never gets the finished name.
                if (isCancelled()) {
                    return null;
                }
            }
            // After the rename, later tasks with the same key take the early-return branch above.
            f.renameTo(ff);
            return ff.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {


            // Streams are closed on every path out of the try; a failed close returns null, which
            // overrides any earlier return, including the success path.
            try {

                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // For example, 2048 of 4096 bytes gives 0.5, which the listener receives as 50.
        float percentage = values[0] / (float) values[1];
        if (listener != null) {
            listener.onProgressUpdate((long) (percentage * 100));
        }
    }


    protected void onPostExecute(String absolutePath) {
        super.onPostExecute(absolutePath);
        if(absolutePath!=null) {
            if (listener != null) {
                listener.onDownloadComplete(absolutePath);
            }
        }
        // Runs for null and non-null results alike.
        dlistener.pleaseKillMe(this);
    }

    public String getFileCacheKey() {

        return cacheKey;
    }

    /**
     * onProgressUpdate receives the whole-number percentage computed by the task's own
     * onProgressUpdate.
     */
    public interface FileToBeFetchedListener {

        void onDownloadComplete(String absolutePath);

        void onProgressUpdate(long progress);

    }


}
