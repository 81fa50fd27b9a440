/*
 * Runs the picture step of the wizard. onClick starts either the camera app, which writes into a
 * new file under the app's files/images directory, or a content picker. onActivityResult turns the
 * reply into myPicture's extras and shows the file name, and onNavigate adds the typed description
 * and hands myPicture back. myPhotoFile must last from onClick until the camera's reply arrives,
 * because that reply carries no path of its own.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes a photo with the camera app, kept as a file of the app's, or lets the user choose an
 * existing picture, and a description. "next" returns RESULT_OK and "another image"
 * RESULT_ADD_ANOTHER_IMAGE, each with the picture's extras, or with no data without a picture.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell a camera reply from a picker reply.
     */
    static final int TAKE_PHOTO_REQUEST = 1;
    static final int CHOOSE_IMAGE_REQUEST = 2;

    private File myPhotoFile;
    /**
     * The extras of the picture taken or chosen last; null until there is one.
     */
    private Intent myPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setupStep("Bilder");

        findViewById(R.id.btnTakePhoto).setOnClickListener(this);
        findViewById(R.id.btnChooseImage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnTakePhoto) {
            File dir = new File(getFilesDir(), "images");
            dir.mkdirs();
            // The name is the current time to the second, so two photos taken within one second
            // get the same name and the second overwrites the first.
            myPhotoFile = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            // getUriForFile needs a provider registered under this authority whose paths include
            // files/images; otherwise it throws.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", myPhotoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, CHOOSE_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, any earlier picture stays in myPicture.
        if (resultCode != RESULT_OK)
            return;

        myPicture = new Intent();
        if (requestCode == TAKE_PHOTO_REQUEST) {
            // The camera's reply data is not used here, so the path and name come from the file
            // made in onClick.
            myPicture.putExtra("filepath", myPhotoFile.getAbsolutePath());
            myPicture.putExtra("filename", myPhotoFile.getName());
        } else {
            myPicture.putExtra("imageuri", data.getData().toString());
            myPicture.putExtra("filename", data.getData().getLastPathSegment());
        }
        ((TextView) findViewById(R.id.textViewPicture)).setText(myPicture.getStringExtra("filename"));
    }

    @Override
    protected boolean onNavigate(int itemId) {
        if (myPicture != null)
            myPicture.putExtra("comment", ((EditText) findViewById(R.id.editTextComment)).getText().toString());
        // Without a picture the data is null.
        setResult(itemId == R.id.navigation_another ? MainActivity.RESULT_ADD_ANOTHER_IMAGE : RESULT_OK, myPicture);
        finish();
        return true;
    }
}
