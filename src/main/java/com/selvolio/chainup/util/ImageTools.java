/*
 * Wraps one Activity to start the gallery picker or the camera and turns the result into a Bitmap
 * plus a path string. The activity must forward its results to onAcitvityResult, which tells the
 * two sources apart by request codes 3001 and 3002. A gallery pick yields its content URI string;
 * a camera thumbnail is written to a JPEG in the cache directory. bitmap2Base64 encodes a bitmap
 * as unwrapped JPEG base64 text.
 */
package com.selvolio.chainup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks a picture from the gallery or the camera for its activity and hands back the bitmap with
 * a path Glide can load.
 */
public class ImageTools {

    public static final int REQUEST_GALLERY = 3001;
    public static final int REQUEST_CAMERA = 3002;

    public interface OnBitmapCreateListener {
        void onBitmapCreate(Bitmap bitmap, String imgPath);
    }

    private final Activity activity;

    public ImageTools(Activity activity) {
        this.activity = activity;
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /** The camera returns a small picture in the result itself. */
    public void openCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void onAcitvityResult(int requestCode, int resultCode, Intent data, OnBitmapCreateListener listener) {
        // A cancelled pick or a result without data does nothing, so the listener only ever
        // receives a decoded bitmap.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        try {
            if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                Uri uri = data.getData();
                InputStream in = activity.getContentResolver().openInputStream(uri);
                // Decodes the full-size picture; content that is not an image gives null, and the
                // listener is not called.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                if (bitmap != null) listener.onBitmapCreate(bitmap, uri.toString());
            } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap == null) return;
                // The thumbnail has no file of its own, so it is saved under a time-stamped name,
                // which gives the caller a loadable path and each shot its own file.
                File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                listener.onBitmapCreate(bitmap, file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any I/O failure becomes a toast of its message instead of reaching the caller.
            ToastUtils.showToast(e.getMessage());
        }
    }

    public String bitmap2Base64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Adds the picture to the device's gallery. */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "img_" + System.currentTimeMillis(), null);
        return uri != null;
    }
}
