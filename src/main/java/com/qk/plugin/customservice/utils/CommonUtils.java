/*
 * Stateless helpers for the chat code: a network check, a count of entries in an assets folder,
 * Base64 conversion of pictures in both directions, and a full-screen picture dialog. The two that
 * read files or assets print an IOException and return a fallback value instead of throwing.
 */
package com.qk.plugin.customservice.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CommonUtils {
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getSizeOfAssetsCertainFolder(Context context, String folder) {
        try {
            // list() names the entries directly inside the folder, subfolders included; an
            // IOException gives 0.
            return context.getAssets().list(folder).length;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The file's bytes as Base64 on one line, to go inside a JavaScript string; "" when it can't be read. */
    public static String imgToBase64(String path, Context context) {
        File file = new File(path);
        // The buffer is sized from the file's length before reading; if the file cannot be opened
        // or gives fewer bytes, the IOException makes the result "".
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // NO_WRAP leaves out the line breaks the default flags would insert.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Takes plain Base64 or a data: URL. */
    public static Bitmap Base64ToBitmap(String base64) {
        // Without a comma indexOf gives -1, so decoding starts at index 0 and takes the whole
        // string; with a data: URL it starts just after the first comma.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Shows the picture (a PhotoView) full screen; a tap closes it. */
    public static void showFullScreenPic(Context context, ImageView imageView) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The view must be a PhotoView, or the cast on the next line throws ClassCastException.
        dialog.setContentView(imageView);
        ((PhotoView) imageView).setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
