/*
 * Writes a bitmap as a PNG file into the app's private "images" directory. save calls createFile
 * each time to get the target. So every save with the same fileName overwrites the previous image,
 * and fileName must be changed before save to keep more than one.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    public final Context context;
    public String fileName = "image.png";

    public ImageSaver(Context context){
        this.context = context;
    }

    public final File createFile(){
        File directory = this.context.getDir("images", Context.MODE_PRIVATE);
        // Only a failed creation is logged. The File is still returned, so the error shows up
        // later, when save fails to open the stream.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.log("ImageSaver", Log.ERROR, "Error creating directory " + directory);
        }

        return new File(directory, fileName);
    }

    public final void save(Bitmap bitmap) {
        Logger.log("ImageSaver", Log.DEBUG, "save!");
        FileOutputStream fileOutputStream = null;
        try{
            fileOutputStream = new FileOutputStream(this.createFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        }catch(Exception e){
            Logger.log("ImageSaver",Log.ERROR,"1: " + e);
        }finally {
            // The stream is closed whether compress succeeded or threw. A failure to close is
            // logged on its own with the "2:" prefix.
            try{
                if(fileOutputStream != null){
                    fileOutputStream.close();
                }
            }catch(IOException e){
                Logger.log("ImageSaver",Log.ERROR,"2: " + e);
            }
        }
    }
}
