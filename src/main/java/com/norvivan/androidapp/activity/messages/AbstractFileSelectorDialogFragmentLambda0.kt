/*
 * Handles the two results that AbstractFileSelectorDialogFragment registers this callback for, and
 * classId picks which one. With 0 it handles the result of a file pick or photo capture; otherwise
 * it handles the permission map from a multiple-permission request. For a successful pick it
 * resolves a Uri and wraps it in NewFile. When that file is over the cluster's size limit, it
 * re-encodes it as a rotated JPEG in the public Pictures directory and checks the limit again. A
 * file within the limit is offered in an upload dialog. Its positive button hands the file, the
 * edited title and description, the message field and the fragment's attachmentDialogListener to
 * AttachmentUtilLambda0. For permission results, each granted entry starts the camera or the
 * storage picker through StoragePermissionUtil with the fragment's activityResultLauncher, and
 * each denied entry shows a snackbar.
 */
package com.norvivan.androidapp.activity.messages

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.exifinterface.media.ExifInterface
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.AttachmentDialogListener
import com.norvivan.androidapp.helper.AttachmentUtilLambda0
import com.norvivan.androidapp.helper.DiveraException
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.helper.StoragePermissionUtil
import com.norvivan.androidapp.models.Attachment
import com.norvivan.androidapp.models.Cluster
import com.norvivan.androidapp.models.NewFile
import com.google.android.material.textfield.TextInputEditText
import io.sentry.Sentry
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * classId fixes which branch of onActivityResult runs. Each branch casts o without a check, so an
 * instance must be created with the id that matches the contract it is registered for.
 */
class AbstractFileSelectorDialogFragmentLambda0(
    private val fragment: AbstractFileSelectorDialogFragment,
    private val classId: Int,
) : ActivityResultCallback<Any> {

    /**
     * o is cast to ActivityResult in branch 0 and to Map<String, Boolean> otherwise; a value of
     * the other type throws ClassCastException.
     */
    override fun onActivityResult(o: Any) {
        when (classId) {
            0 -> {
                val activityResult = o as ActivityResult
                // Any other result code, such as a cancelled picker, is only logged and adds
                // nothing.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val context: androidx.fragment.app.FragmentActivity? = this.fragment.activity
                    // Without a host activity or an attachmentDialogListener, the result is
                    // dropped without any message, because the dialog needs the context and the
                    // upload needs the listener.
                    if (context != null) {
                        val attachmentDialogListener: AttachmentDialogListener? =
                            this.fragment.attachmentDialogListener
                        if (attachmentDialogListener != null) {
                            val intent = activityResult.data
                            val data = intent?.data
                            val photoUri: Uri?
                            if (data != null) {
                                photoUri = data
                            } else if (intent?.extras != null) {
                                val intent2 = activityResult.data
                                val extras = intent2?.extras
                                val bitmap: Bitmap? =
                                    extras?.let { BundleCompat.getParcelable(it, "data", Bitmap::class.java) }
                                // The uptime timestamp gives each capture its own file name. The
                                // bitmap is written as a JPEG at quality 100, and that file's Uri
                                // stands in for the missing data Uri.
                                val time = SystemClock.uptimeMillis()
                                val outputDir: File =
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                val outputFile = File(outputDir, "capture_" + time + ".jpg")
                                outputFile.createNewFile()
                                val outputStream = FileOutputStream(outputFile)
                                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.flush()
                                outputStream.close()
                                outputFile.setReadable(true)
                                photoUri = Uri.fromFile(outputFile)
                            } else {
                                photoUri = StoragePermissionUtil.locationForPhotos
                            }
                            var newFile = NewFile(photoUri, context)
                            val centralCluster: Cluster? = this.fragment.centralCluster
                            // Only a central cluster whose settings report cloud as true gets the
                            // larger limit; a null cluster or null settings fall back to the
                            // smaller one.
                            val cloud = if (centralCluster != null) {
                                centralCluster.settings?.cloud == true
                            } else {
                                false
                            }
                            // The limits are in bytes: 15728640 is 15 MiB and 3145728 is 3 MiB.
                            val maxSize = if (cloud) 15728640 else 3145728
                            try {
                                // A file at or under the limit skips the whole re-encode and goes
                                // straight to the dialog.
                                if (newFile.size > maxSize) {
                                    val inputstream: InputStream? =
                                        photoUri?.let { this.fragment.context?.contentResolver?.openInputStream(it) }
                                    // This stream is read once for decoding and then closed, so
                                    // the EXIF read below opens a second stream on the same Uri.
                                    var bitmap: Bitmap? = BitmapFactory.decodeStream(inputstream)
                                    inputstream?.close()
                                    // A file that is not an image decodes to null rather than
                                    // throwing. Throwing IOException here sends it to the catch,
                                    // which shows the size-limit toast.
                                    if (bitmap == null) {
                                        throw IOException("File was no Picture, BitmapFactory decoded as null and not as IOException")
                                    }
                                    val outputDir: File =
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                    // The output name is the original filename with a compressed_
                                    // prefix, so compressing the same file again overwrites the
                                    // earlier output.
                                    val outputFile = File(
                                        outputDir,
                                        "compressed_" + newFile.filename
                                    )
                                    outputFile.createNewFile()
                                    val outputStream = FileOutputStream(outputFile)
                                    // Quality scales with how far the file is over the limit and
                                    // is clamped to 50 to 90. With the 3 MiB limit, a 4 MiB file
                                    // gives 3145728/4194304*100 = 75, and a 6 MiB file gives 50. A
                                    // file just over the limit gives about 99, which is cut to 90.
                                    var quality = (maxSize.toDouble() /
                                            newFile.size.toDouble() * 100.0).toInt()
                                    if (90 <= quality) {
                                        quality = 90
                                    }
                                    if (50 >= quality) {
                                        quality = 50
                                    }
                                    val context2: Context? = this.fragment.context
                                    // Rotation is applied only when a context exists and the API
                                    // level is 24 or higher. Otherwise the decoded bitmap is
                                    // compressed as it was stored.
                                    if (context2 != null && Build.VERSION.SDK_INT >= 24) {
                                        val matrix = Matrix()
                                        val resolver: ContentResolver = context2.contentResolver
                                        val inputStream: InputStream? =
                                            photoUri?.let { resolver.openInputStream(it) }
                                        val orientation = inputStream?.let { ExifInterface(it) }
                                        val num: Int? = orientation?.getAttributeInt(
                                            ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL,
                                        )
                                        // The EXIF orientation tag maps to a rotation: 6 gives 90,
                                        // 3 gives 180 and 8 gives 270. Any other value, including
                                        // a missing tag read as ORIENTATION_NORMAL, gives 0.
                                        val degrees = if (num != 8) {
                                            if (num != 3) {
                                                if (num != 6) 0.0f else 90.0f
                                            } else {
                                                180.0f
                                            }
                                        } else {
                                            270.0f
                                        }
                                        inputStream?.close()
                                        matrix.setRotate(degrees)
                                        // With the rotation matrix and filtering on, this returns
                                        // a new bitmap; its width and height swap for 90 and 270
                                        // degrees.
                                        bitmap = Bitmap.createBitmap(
                                            bitmap,
                                            0,
                                            0,
                                            bitmap.width,
                                            bitmap.height,
                                            matrix,
                                            true,
                                        )
                                    }
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                                    outputStream.flush()
                                    outputStream.close()
                                    // Registers the new file with the media scanner so that
                                    // gallery apps can list it; no completion callback is passed.
                                    MediaScannerConnection.scanFile(
                                        context,
                                        arrayOf(outputFile.absolutePath),
                                        null,
                                        null,
                                    )
                                    // The size check is repeated on the re-encoded file. If it is
                                    // still over the limit, a toast names the limit for the
                                    // cluster type and no dialog appears.
                                    newFile = NewFile(Uri.fromFile(outputFile), context)
                                    if (newFile.size > maxSize) {
                                        Toast.makeText(
                                            context,
                                            if (centralCluster?.settings?.cloud == true) {
                                                R.string.attachment_maxsize_cloud
                                            } else {
                                                R.string.attachment_maxsize
                                            },
                                            0,
                                        ).show()
                                        return
                                    }
                                }
                            } catch (_: IOException) {
                                var errormsg: Int = R.string.attachment_maxsize
                                Toast.makeText(
                                    context,
                                    if (centralCluster?.settings?.cloud == true) {
                                        R.string.attachment_maxsize_cloud
                                    } else {
                                        errormsg
                                    },
                                    0,
                                ).show()
                                return
                            }
                            // The layout is inflated with no parent because the AlertDialog
                            // attaches it. The title field is prefilled from NewFile, and the size
                            // shows the final, possibly compressed, file's size.
                            val view = LayoutInflater.from(context)
                                .inflate(R.layout.dialog_newfile_messenger, null as ViewGroup?)
                            val title = view.findViewById<TextInputEditText>(R.id.title)
                            val description = view.findViewById<TextInputEditText>(R.id.description)
                            val size = view.findViewById<TextView>(R.id.size)
                            val currentMessage =
                                view.findViewById<TextInputEditText>(R.id.message_edittext)
                            size?.text = Attachment.fileSize(newFile.size)
                            title?.setText(
                                newFile.title,
                                TextView.BufferType.EDITABLE,
                            )
                            // The negative button has no listener and only closes the dialog; the
                            // upload happens only through the positive button.
                            val positiveButton: AlertDialog.Builder = AlertDialog.Builder(
                                context,
                                R.style.DiveraAlertDialogTheme,
                            ).setIcon(R.drawable.ic_note_add_white_24dp).setTitle(
                                R.string.attachment_dialog_title
                            ).setView(view).setPositiveButton(
                                R.string.upload,
                                AttachmentUtilLambda0(
                                    newFile,
                                    title,
                                    description,
                                    attachmentDialogListener,
                                    currentMessage,
                                ),
                            )
                            positiveButton.setNegativeButton(R.string.cancel, null).show()
                        }
                    }
                } else {
                    Logger.log(
                        this.fragment.logTag,
                        6,
                        "onactivityresult , Resultcode not okay " + activityResult.resultCode,
                    )
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val isGranted = o as Map<String, Boolean>
                // Both the context and the view are required, because the view anchors the
                // snackbar shown when a permission is denied.
                if (this.fragment.context != null && this.fragment.view != null) {
                    val activityResultLauncher = this.fragment.activityResultLauncher
                    val context = this.fragment.requireContext()
                    val view = this.fragment.requireView()
                    // Entries are handled one at a time, so a request for several permissions can
                    // start more than one launcher action.
                    val iterator = isGranted.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry: Map.Entry<String, Boolean> = iterator.next()
                        val perm = entry.key
                        val isGr: Boolean = entry.value
                        Log.i("StoragePerm", perm)
                        // Matching is on the raw permission string; any other key falls into the
                        // empty branch and is ignored.
                        when (perm) {
                            "android.permission.CAMERA" -> {
                                if (isGr) {
                                    // Capture starts only on API 29 and above. On older versions a
                                    // granted camera permission is reported to Sentry and nothing
                                    // opens.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        StoragePermissionUtil.capturePhoto(
                                            context,
                                            activityResultLauncher,
                                        )
                                    } else {
                                        Sentry.captureException(DiveraException("StoragePerm camera below Q"))
                                    }
                                } else {
                                    StoragePermissionUtil.showPermissionNotGrantedSnackBar(
                                        context,
                                        view,
                                        R.string.camera_permission_not_granted,
                                        -2,
                                    )
                                }
                            }

                            "android.permission.READ_EXTERNAL_STORAGE" -> {
                                // Granted read access opens the storage picker through the same
                                // launcher whose results come back to branch 0.
                                if (isGr) {
                                    StoragePermissionUtil.openStorage(activityResultLauncher)
                                } else {
                                    StoragePermissionUtil.showPermissionNotGrantedSnackBar(
                                        context,
                                        view,
                                        R.string.read_permission_not_granted,
                                        -2,
                                    )
                                }
                            }

                            "android.permission.READ_MEDIA_AUDIO" -> {
                                // READ_MEDIA_AUDIO only exists from API 33 on. A result for it
                                // below that level is reported to Sentry whatever its grant flag.
                                if (Build.VERSION.SDK_INT < 33) {
                                    Sentry.captureException(DiveraException("StoragePerm is audio, which shouldnt be"))
                                } else if (isGr) {
                                    StoragePermissionUtil.openStorage(activityResultLauncher)
                                } else {
                                    StoragePermissionUtil.showPermissionNotGrantedSnackBar(
                                        context,
                                        view,
                                        R.string.read_audio_permission_not_granted_33,
                                        -2,
                                    )
                                }
                            }

                            else -> {
                            }
                        }
                    }
                } else {
                    // The log message says which requirement failed: the view when the context
                    // exists, otherwise the context.
                    Logger.log(
                        this.fragment.logTag,
                        6,
                        if (this.fragment.context != null) "requestpermissionlauncher getView null" else "requestpermissionlauncher context error",
                    )
                }
            }
        }
    }
}
