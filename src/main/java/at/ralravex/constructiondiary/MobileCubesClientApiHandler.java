package at.ralravex.constructiondiary;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Talks the MobileCubes server's protocol: command documents go to the server's upload address
 * encrypted with AES, a random IV in front of the cipher text; the server replies in plain XML.
 */
public class MobileCubesClientApiHandler {

    public static final String SENDBLOBPATH = "/mobilecubes/sendblob";
    /**
     * Private file that keeps the server's last "dataobjectcollection" of diary receivers.
     */
    public static final String CUBEUSERSBUFFERFILE = "CubeUsers";

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "RalraVex-MCubes!".getBytes(StandardCharsets.UTF_8);

    /**
     * Returns null when the data can't be encrypted.
     */
    public static byte[] EncryptBlob(byte[] data) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);

            byte[] blob = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
            return blob;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * activeServer 1 selects the first server address of the settings, any other value the
     * second.
     */
    public static String GetSendBlobUrl(Context context, int activeServer) {
        MobileCubesSettings settings = MobileCubesSettings.Load(context);
        String server = (activeServer == 1) ? settings.ServerAddress1 : settings.ServerAddress2;
        return server + SENDBLOBPATH;
    }

    /**
     * Throws when no receivers were fetched yet.
     */
    public static DataObjectInfoCollection GetCubeUsersFromBuffer(Context context) throws IOException, ParserConfigurationException, SAXException {
        InputStream is = context.openFileInput(CUBEUSERSBUFFERFILE);
        try {
            return DataObjectInfoCollection.FromXml(is);
        } finally {
            is.close();
        }
    }
}
