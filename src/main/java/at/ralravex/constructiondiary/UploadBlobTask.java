package at.ralravex.constructiondiary;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a blob to the MobileCubes server in the background and hands the reply's bytes to the
 * handler on the main thread, or null when the server can't be reached or refuses the blob.
 */
public class UploadBlobTask extends AsyncTask<String, Void, byte[]> {

    private final IUploadBlobResultHandler myHandler;
    private final int myTaskId;
    private byte[] myBlob;

    public UploadBlobTask(IUploadBlobResultHandler handler, int taskId) {
        myHandler = handler;
        myTaskId = taskId;
    }

    public void setBlob(byte[] blob) {
        myBlob = blob;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        return Post(urls[0], myBlob);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        myHandler.OnResult(myTaskId, result);
    }

    static byte[] Post(String url, byte[] blob) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = connection.getOutputStream();
            os.write(blob);
            os.close();

            // getInputStream throws for an error status.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int count;
            while ((count = is.read(tmp)) > 0) {
                buffer.write(tmp, 0, count);
            }
            is.close();
            return buffer.toByteArray();
        } catch (IOException e) {
            Log.e("Sol-IT", "Upload to " + url + " failed: " + e);
            return null;
        }
    }
}
