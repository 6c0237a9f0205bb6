package com.renvator.myjoxko.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renvator.myjoxko.R;

//MessageBox Class for showing messages to screen from the various activities in the app
public class MessageBox {

    /**
     * Builds a non-cancelable dialog on the UI thread, so it can be called from any thread.
     * Buttons: no listeners gives OK that dismisses, only negative is ignored, only positive gives
     * OK, both give Yes and No.
     */
    public static void show(final String title, final String message, final Activity context, final DialogInterface.OnClickListener positiveaction, final DialogInterface.OnClickListener negativeaction)
    {
        // Only exceptions thrown while posting are swallowed here; errors inside run() happen
        // later on the UI thread and are not caught.
        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    // Back and outside touches do not close it, so every path below must add at
                    // least one button.
                    dialog.setCancelable(false);
                    // A null or empty title or message is simply left off the dialog.
                    if (title != null && !title.equals(""))
                        dialog.setTitle(title);
                    if (message != null && !message.equals(""))
                        dialog.setMessage(message);
                    if (positiveaction == null && negativeaction == null) {
                        // define default positive click event
                        dialog.setPositiveButton(R.string.msg_box_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    } else {

                        //if only negative action defined, it is ignored
                        if (positiveaction == null) {
                            //set default positive click event
                            dialog.setPositiveButton(R.string.msg_box_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                        } else {

                            //if only positive action
                            if (negativeaction == null) {
                                // With a positive listener only, the button reads OK rather than
                                // Yes.
                                dialog.setPositiveButton(R.string.msg_box_btn_ok, positiveaction);
                            } else {
                                //use yes no Dialog MODE
                                dialog.setPositiveButton(R.string.msg_box_btn_yes, positiveaction);
                                dialog.setNegativeButton(R.string.msg_box_btn_no, negativeaction);
                            }
                        }
                    }

                    //finally build and show the dialog
                    AlertDialog alertDialog = dialog.create();
                    // Showing must stay inside run(), since dialogs have to be shown on the UI
                    // thread.
                    alertDialog.show();
                }
            });
        } catch (Exception ex) {
        }

    }



    //Only show message no setted event will called
    public static void show(String title, String message, Activity context) {
        MessageBox.show(title, message, context, null, null);
    }


    //CALLED WITH BOTH TITLE , MESSAGE RESOURCE
    public static void show(int title, int message, Activity context) {
        // -1 means no text. Any other id must be a string resource, or getString throws here on
        // the caller's thread, outside the try in the main overload.
        MessageBox.show(title != -1 ? context.getResources().getString(title) : null, message != -1 ? context.getResources().getString(message) : null, context, null, null);
    }

    //CALLED WITH BOTH TITLE , MESSAGETEXT TEXT
    public static void show(int title, String message, Activity context) {
        MessageBox.show(title != -1 ? context.getResources().getString(title) : null, message, context, null, null);
    }


    //Show message and call the given event when OK is clicked
    public static void show(int title, String message, Activity context, DialogInterface.OnClickListener onOkClicked) {
        MessageBox.show(title != -1 ? context.getResources().getString(title) : null, message, context, onOkClicked, null);
    }
    public static void show(int title, int message, Activity context, DialogInterface.OnClickListener onOkClicked) {
        MessageBox.show(title != -1 ? context.getResources().getString(title) : null, message != -1 ? context.getResources().getString(message) : null, context, onOkClicked, null);
    }

    public static void show(int title, int message, Activity context, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onNoClicked) {
        MessageBox.show(title != -1 ? context.getResources().getString(title) : null, message != -1 ? context.getResources().getString(message) : null, context, onOkClicked, onNoClicked);
    }

}
