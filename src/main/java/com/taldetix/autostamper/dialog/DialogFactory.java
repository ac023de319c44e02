package com.taldetix.autostamper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/**
 * The app's simple dialogs: a message with one or two buttons, and a loading spinner. The
 * buttons of a confirm dialog only run their listeners; the callers dismiss it.
 */
public class DialogFactory {

    /** A dialog with an optional title, the message (id km) and two buttons. */
    public static Dialog createDialog(Context context, String title, String message, String firstText,
                                      String secondText, View.OnClickListener first, View.OnClickListener second) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ((TextView) dialog.findViewById(R.id.km)).setText(message);
        Button firstButton = (Button) dialog.findViewById(R.id.dialog_first);
        firstButton.setText(firstText);
        firstButton.setOnClickListener(first);
        Button secondButton = (Button) dialog.findViewById(R.id.dialog_second);
        if (secondText == null) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(secondText);
            secondButton.setOnClickListener(second);
        }
        return dialog;
    }

    /** A confirm dialog: OK runs ok, Cancel runs cancel. */
    public static Dialog createConfirmDialog(Context context, String message, View.OnClickListener ok,
                                             View.OnClickListener cancel) {
        return createDialog(context, null, message, context.getString(R.string.dialog_cancel),
                context.getString(R.string.dialog_ok), cancel, ok);
    }

    public static Dialog createConfirmDialog(Context context, int firstText, int secondText, int message,
                                             View.OnClickListener first, View.OnClickListener second) {
        return createDialog(context, null, context.getString(message), context.getString(firstText),
                context.getString(secondText), first, second);
    }

    /** An alert with one button that dismisses it; it is shown at once. */
    public static Dialog showAlertDialog(Context context, String buttonText, String message) {
        final Dialog dialog = createDialog(context, null, message, buttonText, null, null, null);
        dialog.findViewById(R.id.dialog_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    public static Dialog showSlowNetworkDialog(Context context) {
        return showAlertDialog(context, context.getString(R.string.dialog_ok),
                context.getString(R.string.dialog_slow_network));
    }

    /** A spinner that cannot be cancelled; it is already showing when returned. */
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }
}
