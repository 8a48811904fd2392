/*
 * Static helpers used across the app for network-type detection, dp-to-pixel conversion, MD5 hex
 * digests, toasts, share, store and video-player intents, keyboard control, the clipboard,
 * recursive deletion, private-file text storage and URL host extraction. The methods share no
 * state. The toast and file helpers go through the application context in App.instance, so it must
 * be set before they run; the rest use the Context or Activity passed in.
 */
package com.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.parger.VideoPlayerActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * Maps the active network to a code: 1 for Wi-Fi, 3 for a mobile network whose extra info
     * equals "cmnet" ignoring case, and 2 for any other mobile network. It returns -1 when there
     * is no active network or when its type is neither mobile nor Wi-Fi.
     */
    public static int getNetworkType(Context context) {
        int type = -1;
        boolean isFound = false;
        ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cn.getActiveNetworkInfo();
        if (netInfo != null) {
            int nType = netInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extra = netInfo.getExtraInfo();
                isFound = true;
                if (extra != null && extra.toLowerCase().equals("cmnet")) {
                    type = 3;//china mobile
                } else {
                    type = 2;//other
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                isFound = true;
                type = 1;//wifi
            }
        }
        if (!isFound) {
            type = -1;//not found
        }
        return type;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset. If MD5 is unavailable, it returns the input unchanged.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return string;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask b & 0xFF makes each byte unsigned, so -1 becomes "ff". Integer.toHexString
            // drops leading zeros, so 0x0A gets a "0" prefix and becomes "0a", which keeps every
            // byte two characters wide.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public static void showToast(int strIds) {
        Toast.makeText(App.instance, strIds, Toast.LENGTH_LONG).show();
    }

    public static void openMarket(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market: URI points at the store page for this app's own package. When no
            // activity can handle it, the catch shows a retry toast instead of letting the
            // exception escape.
            intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            CommonUtils.showToast(R.string.try_again_later);
        }
    }

    public static void hideKeyboard(Activity activity, EditText et) {
        // 隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the input-method token and the window token of et, then
        // through the window of whichever view currently has focus, which may be a different view.
        inputMethodManager.hideSoftInputFromInputMethod(
                et.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(et
                .getWindowToken(), 0);
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void shareFile(Activity activity, File mFile) {
        // Calls setVisible(false) on the AdManager instance before the chooser opens; shareText
        // does the same.
        AdManager.getInstance(activity).setVisible(false);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
        shareIntent.setType("video/*");
        activity.startActivity(Intent.createChooser(shareIntent,
                activity.getResources().getString(R.string.share_to)));
    }

    public static void shareText(Activity activity, String url) {
        AdManager.getInstance(activity).setVisible(false);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_to)));
    }

    public static void playVideo(Activity activity,
                                 String videoPath, String title, int time) {
        VideoPlayerActivity.start(activity, videoPath, title, time);
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String content) {
        // This is the older android.text.ClipboardManager, which takes plain text directly; it is
        // deprecated, hence the suppression on the method.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setText(content);
    }

    public static void deleteRecursively(File file) {
        // Deletes depth first, because File.delete cannot remove a directory that still has
        // children. The boolean results are not checked, so a failed deletion is not reported.
        if (file.isDirectory()) {
            for (File one : file.listFiles()) {
                deleteRecursively(one);
            }
        }
        file.delete();
    }

    public static void showMessage(CharSequence message) {
        Toast.makeText(App.instance, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrites the file in private app storage with the content in the platform default charset;
     * returns false on IOException.
     */
    public static boolean saveToFile(String content, String filename) {
        boolean successful = false;
        try {
            FileOutputStream out = App.instance.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(content.getBytes());
            out.close();
            // Set only after both write and close succeed, so an IOException at either step
            // returns false.
            successful = true;
        } catch (IOException e) {
            // Ignore
        }
        return successful;
    }

    /**
     * Read the whole textual content in the provided file and return it as a string.
     */
    public static String readFile(String filename) {
        String content = null;
        try {

            // Reads the file from the app's internal storage in 1024-byte chunks, then decodes all
            // the bytes as UTF-8. A missing file or a read error leaves content null.
            BufferedInputStream reader = new BufferedInputStream(App.instance.openFileInput(filename));

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[1024];
            int r;
            while ((r = reader.read(readBuffer)) != -1) {
                bout.write(readBuffer, 0, r);
            }
            reader.close();
            content = new String(bout.toByteArray(), "UTF-8");

        } catch (FileNotFoundException ex) {
            // Ignore
        } catch (IOException ex) {
            // Ignore
        }
        return content;
    }

    /**
     * Returns defaultString only when url is null. Otherwise it returns Uri.getHost(), which is
     * null when the string has no authority part, such as a bare word with no scheme.
     */
    public static String getHost(String url, String defaultString) {
        String host = defaultString;
        if (url != null) {
            Uri uri = Uri.parse(url);
            host = uri.getHost();
        }

        return host;
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        ((InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

}
