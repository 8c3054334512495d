/*
 * Models a file attachment built from a server JSON object, from a locally picked NewFile, or from
 * a Parcel, and opens its content in another app. For an encrypted attachment, the three-argument
 * openFile decrypts a downloaded file into the app's external Downloads folder. It checks the
 * target path with isInsideFolder first, then passes a FileProvider URI to the two-argument
 * openFile, which starts an ACTION_VIEW intent. Parcel writing and reading must keep the same
 * field order, and foreignType, encryptionIV and file are not carried through a Parcel.
 */
package com.norvivan.androidapp.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.helper.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Parcelable {
    public int id;
    public int fileReferenceId;

    public int foreignId;
    public OnMsgFragmentInteractionListener.ForeignType foreignType;
    public String title;
    public int size;

    public String description;
    public String name;
    public String mimeType;

    public boolean deleted;
    public boolean encrypted;
    /**
     * Set only when encrypted is true and a non-empty encryption_iv arrives; otherwise it stays
     * null and is passed as it is to Cipher.init.
     */
    public IvParameterSpec encryptionIV;

    public int clusterID;
    /** The picked file of a local attachment, not uploaded yet. */
    public NewFile file;

    public Attachment() {

    }

    /**
     * id, file_reference_id and name are required and throw JSONException when absent; the other
     * keys fall back to 0, false or an empty string.
     */
    public Attachment(JSONObject jsonObject) throws JSONException {

        this.id = jsonObject.getInt("id");
        this.fileReferenceId = jsonObject.getInt("file_reference_id");
        this.size = jsonObject.optInt("size");
        this.clusterID = jsonObject.optInt("cluster_id");

        // The value is upper-cased and resolved with valueOf, so a name that is no ForeignType
        // constant throws IllegalArgumentException; an empty string leaves foreignType null and
        // foreignId 0.
        if (jsonObject.has("foreign_type")) {
            String fT = jsonObject.getString("foreign_type").toUpperCase();
            if (!fT.isEmpty()) {
                this.foreignType = OnMsgFragmentInteractionListener.ForeignType.valueOf(fT);
                this.foreignId = jsonObject.optInt("foreign_id");
            }
        }

        String tmp = jsonObject.optString("title");
        String tmp2 = jsonObject.getString("name");
        // An empty or missing title falls back to the file name, so title "" with name "a.pdf"
        // gives the title "a.pdf".
        this.title = tmp.isEmpty() ? tmp2 : tmp;
        this.name = tmp2;
        this.description = jsonObject.optString("description");

        this.encrypted = jsonObject.optBoolean("encrypted");


        // IV is transmitted as a hex string
        if (this.encrypted) {
            String ene = jsonObject.optString("encryption_iv");
            if (!ene.isEmpty()) {
                int len = ene.length();
                byte[] data = new byte[len / 2];
                // Each pair of hex digits becomes one byte: "0aff" gives 0x0a, then (15 << 4) + 15
                // = 255, stored as byte -1.
                for (int i = 0; i < len; i += 2) {
                    data[i / 2] = (byte) ((Character.digit(ene.charAt(i), 16) << 4)
                            + Character.digit(ene.charAt(i + 1), 16));
                }

                this.encryptionIV = new IvParameterSpec(data);
            }
        }

        this.mimeType = jsonObject.optString("mime_type");
        this.deleted = jsonObject.optBoolean("deleted");
    }

    /**
     * Above 600000 bytes it shows megabytes with one decimal, otherwise whole kilobytes truncated
     * by integer division. For example, 2500000 / 1048576 = 2.38, times 10 rounds to 24, and
     * divided by 10 gives "2.4 MB"; 500000 / 1024 gives "488 kB".
     */
    public static String fileSize(int sz) {
        float ret;
        String suff;
        if (sz > 600000) {
            ret = Math.round(sz / 1048576.0 * 10.0f) / 10.0f;
            suff = " MB";
        } else {
            return sz / 1024 + " kB";
        }
        return ret + suff;

    }


    //passe Dateinamen an für legen neuer Dateien bei decrypt
    public String decFilename() {
        // Prefixing the id keeps decrypted files of attachments with the same name apart, so id 7
        // with name "report.pdf" gives "7_report.pdf".
        return this.id + "_" + this.name;
    }

    /**
     * uri must point to the downloaded encrypted file, whose bytes are Base64 text of
     * AES/CBC/PKCS5 ciphertext made with key and encryptionIV. Failures are logged and reported to
     * Sentry, not thrown, so the caller gets no result.
     */
    public void openFile(final Context context, Uri uri, SecretKeySpec key) {
        if (this.encrypted) {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Logger.log("Attachment", Log.ERROR, "File doenst exist " + uri.toString());
                return;
            }

            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File decFile = new File(downloadDir, this.decFilename());
            // The whole file is read into one array sized by its length.
            byte[] encData = new byte[(int) file.length()];

            try {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                inputStream.read(encData, 0, encData.length);
                inputStream.close();

                try {
                    // A name such as "../x" would make the decrypted file resolve outside the
                    // Downloads folder, so the check rejects it before anything is written.
                    if (!isInsideFolder(downloadDir, decFile)) {
                        throw new IOException("File name leaves download folder: " + this.name);
                    }
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    aes.init(Cipher.DECRYPT_MODE, key, this.encryptionIV);

                    // Flag 0 is Base64.DEFAULT; the Base64 text must be decoded before doFinal can
                    // decrypt it and strip the padding.
                    byte[] decb64 = Base64.decode(encData, 0);
                    byte[] data = aes.doFinal(decb64);

                    try (FileOutputStream outputStream = new FileOutputStream(decFile)) {
                        outputStream.write(data);
                    }


                    // The authority must match a FileProvider declared as the package name plus
                    // ".provider"; otherwise getUriForFile throws and the catch below logs it.
                    Uri decFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", decFile);
                    openFile(context, decFileUri);
                } catch (Exception e) {
                    Logger.log("Attachment", Log.ERROR, "oF decoding: " + e.toString());
                    io.sentry.Sentry.captureException(e);
                }

            } catch (FileNotFoundException e) {
                Logger.log("Attachment", Log.ERROR, "oF decoding fnf: " + e.toString());
                io.sentry.Sentry.captureException(e);
            } catch (IOException e) {
                Logger.log("Attachment", Log.ERROR, "oF decoding io: " + e.toString());
                io.sentry.Sentry.captureException(e);
            }
            // delete again encrypted file
            try {
                // Runs after success and after any caught failure, but not when the file was
                // missing at the start, since that path returns early.
                file.delete();
            } catch (SecurityException e) {
                Logger.log("Attachment", Log.ERROR, "oF delete: " + e.toString());
            }
        } else {
            Logger.log("Attachment", Log.ERROR, "oF not encrypted!?");
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps /data/dl2/x from matching the base /data/dl. A null folder resolves to the current
     * directory, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = (folder == null ? new File("") : folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean openFile(final Context context, Uri uri) {
        String mime = this.mimeType;
        Logger.log("Attachment", Log.DEBUG, "openFile " + mime + " " + uri);

        // Both MIME types mark an empty file, which is not passed to a viewer, and the method
        // returns false.
        if (mime.equals("application/x-empty") || mime.equals("inode/x-empty")) {
            Logger.log("Attachment", Log.ERROR, "X-Empty during openfile");
            return false;
        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
                return true;
            } catch (android.content.ActivityNotFoundException e) {
                Logger.log("Attachment", Log.ERROR, "openFile aNFE " + e);
                io.sentry.Sentry.captureException(e);
                return false;
            }
        }
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them, so any change to one
            // side must be mirrored in the other.
            Attachment tmp = new Attachment();
            tmp.id = in.readInt();
            tmp.fileReferenceId = in.readInt();
            tmp.foreignId = in.readInt();
            tmp.size = in.readInt();

            tmp.title = in.readString();
            tmp.description = in.readString();
            tmp.name = in.readString();
            tmp.mimeType = in.readString();
            tmp.deleted = in.readByte() != 0;
            tmp.encrypted = in.readByte() != 0;
            tmp.clusterID = in.readInt();
            return tmp;
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.fileReferenceId);
        dest.writeInt(this.foreignId);
        dest.writeInt(this.size);

        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.name);
        dest.writeString(this.mimeType);

        dest.writeByte((byte) (this.deleted ? 1 : 0));
        dest.writeByte((byte) (this.encrypted ? 1 : 0));

        dest.writeInt(this.clusterID);
    }

    /**
     * Builds a local attachment from a picked file. The title fills both title and name, and the
     * id is written back into the NewFile so both objects share it; encrypted stays false and
     * mimeType stays null.
     */
    public Attachment(NewFile tmp, int id) {
        this.id = id;
        this.size = tmp.size;
        this.title = tmp.title;
        this.name = tmp.title;
        this.description = tmp.description;
        this.file = tmp;
        tmp.id = id;
    }
}
