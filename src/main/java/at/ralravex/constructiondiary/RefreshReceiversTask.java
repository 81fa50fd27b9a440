package at.ralravex.constructiondiary;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Asks the MobileCubes server for the users who can receive a diary, keeps the reply in the
 * receivers' buffer file and then refreshes the finish screen's receiver list. When the server
 * can't be reached, the list shows the buffer fetched earlier.
 */
class RefreshReceiversTask extends AsyncTask<Void, Void, Void> {

    private final FinishActivity myActivity;
    private final Context myContext;

    RefreshReceiversTask(FinishActivity activity) {
        myActivity = activity;
        myContext = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String strData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        strData += "<croco version=\"1\">";
            strData += "<command>";
                strData += "<name>RalraVex.Data.Construction.RequestDiaryReceivers</name>";
            strData += "</command>";
        strData += "</croco>";

        byte[] blob = MobileCubesClientApiHandler.EncryptBlob(strData.getBytes(StandardCharsets.UTF_8));
        String url = MobileCubesClientApiHandler.GetSendBlobUrl(myContext, IUploadBlobResultHandler.TASK_CHECK_CONNECTION);
        byte[] result = UploadBlobTask.Post(url, blob);
        if (result == null)
            return null;

        try {
            DataObjectInfoCollection.FromXml(new ByteArrayInputStream(result)).ToXmlFile(myContext, MobileCubesClientApiHandler.CUBEUSERSBUFFERFILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        myActivity.RefreshUserControl();
    }
}
