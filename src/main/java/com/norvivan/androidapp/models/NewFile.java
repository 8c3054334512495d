/*
 * Describes a file picked by URI, with title, file name, size, description and id, and carries it
 * between Android components as a Parcelable. The URI constructor takes the name and size from the
 * content resolver's openable columns. When no cursor is returned, it uses the URI path on the
 * file system instead. writeToParcel and CREATOR must handle the same fields in the same order,
 * and CREATOR rebuilds instances through the no-argument constructor.
 */
package com.norvivan.androidapp.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class NewFile implements Parcelable {

    public String description;
    public String title;
    public String filename;
    public int size;
    public int id;
    public Uri uri;

    public NewFile(Uri uri, FragmentActivity context) {
        this.uri = uri;
        // New files start with id -1; this constructor never sets another value.
        this.id = -1;

        // A null cursor sends control to the path fallback; a cursor with no rows leaves title,
        // filename and size at their defaults of null, null and 0.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.title = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                this.filename = title;
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider may not report a size, in which case -1 is stored instead.
                if (!cursor.isNull(sizeIndex)) {
                    this.size = cursor.getInt(sizeIndex);
                } else {
                    this.size = -1;
                }
            }
            cursor.close();
        } else {
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                this.filename = file.getName();
                this.title = filename;
                // Math.toIntExact throws ArithmeticException for lengths above Integer.MAX_VALUE,
                // such as a 3 GB file; File.length returns 0 for a missing file.
                this.size = Math.toIntExact(file.length());
            }
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly; swapping two string writes would, for
        // example, put the title into filename on the receiving side.
        dest.writeString(this.description);
        dest.writeString(this.title);
        dest.writeString(this.filename);
        dest.writeInt(this.size);
        dest.writeInt(this.id);
        dest.writeParcelable(this.uri, flags);
    }

    /**
     * Used by CREATOR, which then fills every field from the parcel.
     */
    public NewFile() {

    }

    public static final Parcelable.Creator<NewFile> CREATOR = new Parcelable.Creator<NewFile>() {

        @Override
        public NewFile createFromParcel(Parcel source) {
            NewFile newFile = new NewFile();
            newFile.description = source.readString();
            newFile.title = source.readString();
            newFile.filename = source.readString();
            newFile.size = source.readInt();
            newFile.id = source.readInt();
            newFile.uri = source.readParcelable(Uri.class.getClassLoader());
            return newFile;
        }

        @Override
        public NewFile[] newArray(int size) {
            return new NewFile[size];
        }
    };
}
