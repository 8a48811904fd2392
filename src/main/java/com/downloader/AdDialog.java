/*
 * Fills an AlertDialog from one BannerInfo in a single call, setAdInfo, which returns the dialog
 * itself so a caller can chain show(). The button listener keeps the info and the stored context
 * so it can start the viewer later.
 */
package com.downloader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import downloader.smalltool.com.downloader.R;

/**
 * Shows one ad with a button that opens its url. It can be dismissed only when the ad allows it.
 */
public class AdDialog extends AlertDialog {
    private Context context;

    public AdDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AdDialog setAdInfo(final BannerInfo info) {
        setTitle(info.getTitle());
        setMessage(info.getDesc());
        setButton(BUTTON_POSITIVE, context.getString(R.string.ad_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // If no app handles the URL's scheme, startActivity throws
                    // ActivityNotFoundException. The exception is only printed, and the click
                    // still dismisses the dialog as alert buttons do.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        setCancelable(info.isCloseable());
        setCanceledOnTouchOutside(info.isCloseable());
        return this;
    }
}
