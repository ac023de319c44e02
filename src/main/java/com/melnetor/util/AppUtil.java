/*
 * Static helpers for an Android app. They run background work behind a blocking progress dialog,
 * check the network, and keep launch and capture counters in SharedPreferences. They also set
 * unlock flags that refresh the collage and filter managers, show a five-star rating dialog that
 * leads to the market page or a feedback checklist, and shorten large counts for display. Each
 * counter reads a value, writes the new value through an editor and calls apply. The rating
 * dialog's star listeners write the static ratingStars field and its confirm button reads it.
 */
package com.melnetor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.collage.CollageManager;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.filter.FilterManager;
import com.melnetor.filter.R;
import com.taldetix.autostamper.AppConfig;
import com.ufotosoft.share.util.ShareUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppUtil {

    /**
     * Declares no methods; recordFilterLaunch takes an instance as its second parameter.
     */
    public interface Callback {
    }

    /**
     * Blocks the caller until the given thread ends. A null thread is a no-op. An interruption is
     * printed and swallowed, so the method can return before the thread has finished.
     */
    public static void joinThread(Thread thread) {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog and runs the runnable on a new thread. ProgressTask
     * posts the dismissal to the given handler, so the dialog closes on that handler's thread once
     * the work ends. If building or showing the dialog throws, the exception is swallowed and the
     * runnable never runs.
     */
    public static void runWithProgress(Activity activity, Runnable runnable, Handler handler) {
        try {
            Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
            dialog.setContentView(R.layout.camera_panel_progress);
            // Keeps back presses from closing the dialog while the work is still running.
            dialog.setCancelable(false);
            dialog.show();
            // The method returns right after starting the thread, so the caller is not blocked
            // while the runnable runs.
            Thread thread = new Thread(new ProgressTask(activity, runnable, dialog, handler));
            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the work, then hands the dialog dismissal to the handler. It holds the activity so the
     * dismissal can be skipped once the activity is finishing.
     */
    private static class ProgressTask implements Runnable {

        private final Activity activity;
        private final Dialog dialog;
        private final Runnable runnable;
        private final Handler handler;

        public ProgressTask(Activity activity, Runnable runnable, Dialog dialog, Handler handler) {
            this.dialog = dialog;
            this.runnable = runnable;
            this.handler = handler;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                // The dismissal is posted in finally, so the dialog is closed even when the
                // runnable throws; the exception still propagates and ends the worker thread.
                handler.post(dismissTask);
            }
        }

        /**
         * Created for each task as a field initializer. It reads activity and dialog only when it
         * runs, by which time the constructor has set them.
         */
        private final Runnable dismissTask = new Runnable() {
            @Override
            public void run() {
                // Skips dismiss when the activity is finishing or the dialog has no window; any
                // exception from dismiss is ignored.
                if (!activity.isFinishing() && dialog.getWindow() != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /**
     * Returns true as soon as any network reported by ConnectivityManager is in the CONNECTED
     * state. A missing service, a null array or any exception yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo[] info = connMgr.getAllNetworkInfo();

                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 记录FilterLaunch情况，为重要活动：1.（仅用于filter）
     *
     * @param context
     */
    public static void recordFilterLaunch(Context context, Callback mCallback) {
        long current_time = System.currentTimeMillis();
        long last_time;
        // All filter launch data lives in the "isFilterUnlocked" file, and a lastFilterLaunchTime
        // of 0 means no launch has been recorded yet.
        SharedPreferences settingPrefs = context.getSharedPreferences("isFilterUnlocked", 0);
        last_time = settingPrefs.getLong("lastFilterLaunchTime", 0);
        SharedPreferences.Editor editor = settingPrefs.edit();
        // When the flag is set, the name list goes into the same editor and is saved with
        // whichever branch below calls apply.
        if (AppConfig.getInstance().isFlagSet("newFilterNameListNew")) {
            editor.putString("newFilterNameList", "Aurora;Belle;Elsa;Ariel");
        }
        // First recorded launch: seeds the timestamp, a total count of 1 and the unlocked flag as
        // false. launchFilterCountByDay is not written here, so later reads fall back to its
        // default of 1.
        if (last_time == 0) {
            editor.putLong("lastFilterLaunchTime", current_time);
            editor.putInt("launchFilterCount", 1);
            editor.putBoolean("isFilterUnlocked", false);
            editor.apply();
        } else if (!settingPrefs.getBoolean("isFilterUnlocked", false)) {
            // A missing total falls back to 1, so the first stored total written here is 2. The
            // streak keeps its stored value unless a branch below changes it.
            int launch_count = settingPrefs.getInt("launchFilterCount", 1) + 1;
            int launch_count_by_day = settingPrefs.getInt("launchFilterCountByDay", 1);

            // The streak counts whole 24-hour periods since the last launch. 30 hours gives 1 and
            // increments it; 10 hours gives 0 and leaves it unchanged; 50 hours gives 2 and resets
            // it to 1.
            if (AppUtil.isConsecutiveDay(last_time, current_time)) {
                launch_count_by_day++;
                editor.putInt("launchFilterCountByDay", launch_count_by_day);
            } else if (!AppUtil.isSameDay(last_time, current_time)) {
                launch_count_by_day = 1;
                editor.putInt("launchFilterCountByDay", launch_count_by_day);
            }

            editor.putInt("launchFilterCount", launch_count);
            // The timestamp moves on every counted launch, so the next comparison measures from
            // this launch rather than from the start of the streak.
            editor.putLong("lastFilterLaunchTime", current_time);
            editor.apply();
        }
    }

    //应用各项解锁
    public static void applyUnlocks(Context context) {
        // For each type whose flag is already set, setUnlocked rewrites it and refreshes the
        // matching manager, so CollageManager and FilterManager reflect the stored unlocks.
        if (AppUtil.isUnlocked(context, 1)) {
            AppUtil.setUnlocked(context, 1);
        }
        if (AppUtil.isUnlocked(context, 2)) {
            AppUtil.setUnlocked(context, 2);
        }
    }

    //是否解锁
    public static boolean isUnlocked(Context context, int type) {
        // Types 1 and 2 share the "isCollageUnlocked" file under different keys; any other type
        // returns false.
        SharedPreferences settingPrefs = context.getSharedPreferences("isCollageUnlocked", 0);
        boolean result = false;

        switch (type) {
            case 1:
                result = settingPrefs.getBoolean("isCollageFaceBookUnlocked", false);
                break;
            case 2:
                result = settingPrefs.getBoolean("filterShareToUnlock", false);
                break;

            default:
                break;
        }
        return result;
    }

    //设置解锁
    public static void setUnlocked(Context context, int type) {
        // Sets the type's flag, then refreshes the manager tied to it: CollageManager for type 1
        // and FilterManager for type 2. Other types do nothing.
        SharedPreferences settingPrefs = context.getSharedPreferences("isCollageUnlocked", 0);

        switch (type) {
            case 1:
                settingPrefs.edit().putBoolean("isCollageFaceBookUnlocked", true).apply();
                CollageManager.getInstance(context).refresh();
                break;
            case 2:
                settingPrefs.edit().putBoolean("filterShareToUnlock", true).apply();
                FilterManager.refresh();
                break;

            default:
                break;
        }
    }

    /**
     * Integer division truncates the elapsed milliseconds to whole days of 86,400,000 ms each, so
     * this measures 24-hour periods, not calendar dates. 23:00 to 01:00 the next day gives 0.
     */
    private static boolean isConsecutiveDay(long last_time, long current_time) {

        long deltaDay = (current_time - last_time) / (24 * 60 * 60 * 1000);
        return deltaDay == 1;
    }

    /**
     * Uses the same truncation as isConsecutiveDay, so it is true for any gap under 24 hours, even
     * across midnight.
     */
    private static boolean isSameDay(long last_time, long current_time) {

        long deltaDay = (current_time - last_time) / (24 * 60 * 60 * 1000);
        return deltaDay == 0;
    }

    ///////////////////////_/_/_/_/_/_/_/_/like this App_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/

    public static void countLikeLaunch(Context context) {
        // Uses the same file that showRateDialog writes likeappOk to. A missing count is read as
        // 1, so the first call stores 2.
        SharedPreferences settingPrefs = context.getSharedPreferences("likeapp20151130", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPrefs.edit();
        int launch_Count = settingPrefs.getInt("launchCountIn7days", 1) + 1;
        editor.putInt("launchCountIn7days", launch_Count);
        editor.apply();
    }

    /**
     * Marks today by storing true under a key formatted as year:month:day in the device's default
     * time zone, in whatever preferences the caller passes.
     */
    public static void markDateShown(SharedPreferences settingPrefs) {
        long current_time = System.currentTimeMillis();
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy:MM:dd");
        java.util.Date currentDate = new java.util.Date(current_time);
        String dateString = formatter.format(currentDate);
        SharedPreferences.Editor editor = settingPrefs.edit();
        editor.putBoolean(dateString, true);
        editor.apply();
    }

    /**
     * Star count chosen in the current rating dialog; 0 means no star has been tapped yet. It is
     * static, so every dialog from showRateDialog shares it, and each call resets it.
     */
    private static int ratingStars = 0;

    /**
     * Builds and shows a dialog with two pages. On the rating page one of five stars must be
     * tapped before the confirm button acts. The feedback page has five toggleable rows whose
     * states are logged on submit.
     */
    public static void showRateDialog(final Activity activity, boolean cantLater) {

        final SharedPreferences preferences = activity.getSharedPreferences("likeapp20151130", Context.MODE_PRIVATE);
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
        dialog.setContentView(com.taldetix.autostamper.R.layout.dialog_like_app);
        // Reset so that a star chosen in an earlier dialog does not carry over to this one.
        ratingStars = 0;

        RelativeLayout rl_title = (RelativeLayout) dialog.findViewById(com.taldetix.autostamper.R.id.dialog_text_alert_title_ll);

        final TextView tvRate = (TextView) dialog.findViewById(com.taldetix.autostamper.R.id.tv_rate);

        final TextView title1 = (TextView) dialog.findViewById(com.taldetix.autostamper.R.id.dialog_text_title1);
        final TextView title2 = (TextView) dialog.findViewById(com.taldetix.autostamper.R.id.dialog_text_title2);
        final TextView face123 = (TextView) dialog.findViewById(com.taldetix.autostamper.R.id.txt_face123);
        final TextView face45 = (TextView) dialog.findViewById(com.taldetix.autostamper.R.id.txt_face45);
        final ImageView img_face = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.img_face);
        final ImageView star1 = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.star1);
        final ImageView star2 = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.star2);
        final ImageView star3 = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.star3);
        final ImageView star4 = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.star4);
        final ImageView star5 = (ImageView) dialog.findViewById(com.taldetix.autostamper.R.id.star5);


        tvRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm does nothing until a star listener has set ratingStars.
                if (ratingStars != 0) {

                    // likeappOk is saved on every confirmed rating, whichever page follows.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("likeappOk", true);
                    editor.apply();

                    // Four or more stars open the market page if the network is up; otherwise the feedback page shows
                    if (ratingStars > 3 && checkNetworkWithToast(activity)) {
                        try {
                            Uri marketUri = Uri.parse("market://details?id="
                                    + activity.getPackageName());
                            Intent intent = new Intent();
                            // With the Play Store app installed, the intent targets its URL
                            // handler activity directly. Otherwise any app handling market: URIs
                            // is asked through ACTION_VIEW. If none exists, the
                            // ActivityNotFoundException shows a toast and leaves the dialog open.
                            if(ShareUtil.isAppInstalled(activity, "com.android.vending")){
                                intent.setData(marketUri);
                                intent.setComponent( new ComponentName("com.android.vending",
                                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                                activity.startActivity(intent);
                            }else{
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                            }

                            // Runs only after startActivity returns without throwing.
                            dialog.dismiss();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, com.melnetor.common.R.string.text_not_installed_market_app, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // Reached for 1 to 3 stars, where the network check is skipped and no
                        // toast appears. It is also reached for 4 or 5 stars when offline, after
                        // the network toast. It switches to the feedback page by showing
                        // rl_123_page and hiding the rating page.
                        dialog.findViewById(com.taldetix.autostamper.R.id.rl_123_page).setVisibility(View.VISIBLE);
                        dialog.findViewById(com.taldetix.autostamper.R.id.rl_rate_page).setVisibility(View.INVISIBLE);
                    }
                    // Both events are logged after either path, even when the market app could not
                    // be opened; the star count is sent as a string.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("click_button", "sure");
                    AnalyticsLogger.logEvent(activity, "page_event", params);
                    try {
                        HashMap stats = new HashMap();
                        stats.put("star_name", ratingStars + "");
                        AnalyticsLogger.logEvent(activity, "evaluate_dialog_rate_click", stats);
                    }catch (Exception e){

                    }

                }

            }
        });
        // Cancel on the rating page closes the dialog without saving anything.
        dialog.findViewById(com.taldetix.autostamper.R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each star listener highlights the stars up to its own index, hides both titles and sets
        // ratingStars to that index. Stars 1 to 3 show face123 with a star-specific message and
        // label the confirm button as feedback.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face123.setVisibility(View.VISIBLE);
                face45.setVisibility(View.INVISIBLE);
                title1.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);

                tvRate.setTextColor(activity.getResources().getColor(com.melnetor.makeup.R.color.dialog_buttom_text));
                tvRate.setText(com.melnetor.common.R.string.setting_feed_back);
                face123.setText(com.melnetor.common.R.string.dialog_rate_star1);
                face123.setVisibility(View.VISIBLE);
                star1.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star2.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star3.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star4.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star5.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                ratingStars = 1;
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face123.setVisibility(View.VISIBLE);
                face45.setVisibility(View.INVISIBLE);
                title1.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);

                tvRate.setTextColor(activity.getResources().getColor(com.melnetor.makeup.R.color.dialog_buttom_text));
                tvRate.setText(com.melnetor.common.R.string.setting_feed_back);
                face123.setText(com.melnetor.common.R.string.dialog_rate_star2);
                face123.setVisibility(View.VISIBLE);
                star1.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star2.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star3.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star4.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star5.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                ratingStars = 2;
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face123.setVisibility(View.VISIBLE);
                face45.setVisibility(View.INVISIBLE);
                title1.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);

                tvRate.setTextColor(activity.getResources().getColor(com.melnetor.makeup.R.color.dialog_buttom_text));
                tvRate.setText(com.melnetor.common.R.string.setting_feed_back);
                face123.setText(com.melnetor.common.R.string.dialog_rate_star3);
                face123.setVisibility(View.VISIBLE);
                star1.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star2.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star3.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star4.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                star5.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                ratingStars = 3;
            }
        });
        // Stars 4 and 5 show face45 instead, with text chosen by whether the Play Store app is
        // installed. They label the confirm button as rate us, matching the market path confirm
        // takes for ratings above 3.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face123.setVisibility(View.INVISIBLE);
                face45.setVisibility(View.VISIBLE);
                if(ShareUtil.isAppInstalled(activity, "com.android.vending")){
                    face45.setText(com.melnetor.common.R.string.dialog_rate_star45_gp1);
                }else{
                    face45.setText(com.melnetor.common.R.string.dialog_rate_star45_as1);
                }
                title1.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);

                tvRate.setTextColor(activity.getResources().getColor(com.melnetor.makeup.R.color.dialog_buttom_text));
                tvRate.setText(com.melnetor.common.R.string.dialog_rate_us);
                face123.setVisibility(View.INVISIBLE);
                star1.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star2.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star3.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star4.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star5.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_normal);
                ratingStars = 4;
            }
        });
        // Same as star 4, except that the fifth star is highlighted too and ratingStars becomes 5.
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face123.setVisibility(View.INVISIBLE);
                face45.setVisibility(View.VISIBLE);
                if(ShareUtil.isAppInstalled(activity, "com.android.vending")){
                    face45.setText(com.melnetor.common.R.string.dialog_rate_star45_gp1);
                }else{
                    face45.setText(com.melnetor.common.R.string.dialog_rate_star45_as1);
                }
                title1.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);

                tvRate.setTextColor(activity.getResources().getColor(com.melnetor.makeup.R.color.dialog_buttom_text));
                tvRate.setText(com.melnetor.common.R.string.dialog_rate_us);
                face123.setVisibility(View.INVISIBLE);
                star1.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star2.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star3.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star4.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                star5.setImageResource(com.taldetix.autostamper.R.drawable.rate_star_press);
                ratingStars = 5;
            }
        });

        // Each feedback row toggles the visibility of its line*_up indicator. That visibility is
        // the only record of the choice, and submit reads it back.
        dialog.findViewById(com.taldetix.autostamper.R.id.rl_line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line1_up).getVisibility() == View.VISIBLE)
                    dialog.findViewById(com.taldetix.autostamper.R.id.line1_up).setVisibility(View.INVISIBLE);
                else
                    dialog.findViewById(com.taldetix.autostamper.R.id.line1_up).setVisibility(View.VISIBLE);
            }
        });
        dialog.findViewById(com.taldetix.autostamper.R.id.rl_line2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line2_up).getVisibility() == View.VISIBLE)
                    dialog.findViewById(com.taldetix.autostamper.R.id.line2_up).setVisibility(View.INVISIBLE);
                else
                    dialog.findViewById(com.taldetix.autostamper.R.id.line2_up).setVisibility(View.VISIBLE);
            }
        });
        dialog.findViewById(com.taldetix.autostamper.R.id.rl_line3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line3_up).getVisibility() == View.VISIBLE)
                    dialog.findViewById(com.taldetix.autostamper.R.id.line3_up).setVisibility(View.INVISIBLE);
                else
                    dialog.findViewById(com.taldetix.autostamper.R.id.line3_up).setVisibility(View.VISIBLE);
            }
        });
        dialog.findViewById(com.taldetix.autostamper.R.id.rl_line4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line4_up).getVisibility() == View.VISIBLE)
                    dialog.findViewById(com.taldetix.autostamper.R.id.line4_up).setVisibility(View.INVISIBLE);
                else
                    dialog.findViewById(com.taldetix.autostamper.R.id.line4_up).setVisibility(View.VISIBLE);
            }
        });
        dialog.findViewById(com.taldetix.autostamper.R.id.rl_line5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line5_up).getVisibility() == View.VISIBLE)
                    dialog.findViewById(com.taldetix.autostamper.R.id.line5_up).setVisibility(View.INVISIBLE);
                else
                    dialog.findViewById(com.taldetix.autostamper.R.id.line5_up).setVisibility(View.VISIBLE);
            }
        });

        // Cancel on the feedback page closes the dialog without logging the checklist.
        dialog.findViewById(com.taldetix.autostamper.R.id.tv_page2_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Sends one flag per row, "1" for a visible indicator and "0" otherwise. For example, with
        // rows 2 and 5 selected, feedback_name2 and feedback_name5 are "1" and the other three are
        // "0".
        dialog.findViewById(com.taldetix.autostamper.R.id.tv_page2_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap stats = new HashMap();
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line1_up).getVisibility() == View.VISIBLE)
                    stats.put("feedback_name1", "1");
                else
                    stats.put("feedback_name1", "0");
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line2_up).getVisibility() == View.VISIBLE)
                    stats.put("feedback_name2", "1");
                else
                    stats.put("feedback_name2", "0");
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line3_up).getVisibility() == View.VISIBLE)
                    stats.put("feedback_name3", "1");
                else
                    stats.put("feedback_name3", "0");
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line4_up).getVisibility() == View.VISIBLE)
                    stats.put("feedback_name4", "1");
                else
                    stats.put("feedback_name4", "0");
                if (dialog.findViewById(com.taldetix.autostamper.R.id.line5_up).getVisibility() == View.VISIBLE)
                    stats.put("feedback_name5", "1");
                else
                    stats.put("feedback_name5", "0");
                AnalyticsLogger.logEvent(activity, "evaluate_dialog_submit_click", stats);
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Wraps isNetworkConnected and shows the network-unavailable toast when it returns false, so
     * callers only need the boolean.
     */
    public static boolean checkNetworkWithToast(Context context) {
        if (AppUtil.isNetworkConnected(context)) {
            return true;
        } else {
            ToastUtil.show(context, com.melnetor.common.R.string.sns_msg_network_unavailable);
            return false;
        }
    }

    /**
     * The first call seeds the total and day counts at 1. Later calls add 1 to the total, and add
     * 1 to the day count only when the calendar date differs from the last launch.
     */
    public static void recordTotalLaunch(Context context) {
        long last_time;
        SharedPreferences settingPrefs = context.getSharedPreferences("TotalLaunchCount", Context.MODE_PRIVATE);
        last_time = settingPrefs.getLong("LastLaunchTime", 0);
        SharedPreferences.Editor editor = settingPrefs.edit();
        if (last_time == 0) {
            editor.putLong("LastLaunchTime", System.currentTimeMillis());
            editor.putInt("TotalLaunchCount", 1);
            editor.putInt("TotalLaunchDayCount", 1);
            editor.apply();
        } else {
            long current_time = System.currentTimeMillis();
            // Compares calendar dates through isDifferentDay, unlike the 24-hour arithmetic for
            // filter launches: 23:00 followed by 01:00 the next day counts as a new day here.
            if (isDifferentDay(last_time, current_time)) {
                editor.putInt("TotalLaunchDayCount", settingPrefs.getInt("TotalLaunchDayCount", 0) + 1);
            }
            editor.putInt("TotalLaunchCount", settingPrefs.getInt("TotalLaunchCount", 0) + 1);
            editor.putLong("LastLaunchTime", current_time);
            editor.apply();
        }
        // apply updates the in-memory preferences at once, so these reads already see the values
        // just written.
        Log.d("TOTAL_LAUNCH_COUNT", "TOTAL_LAUNCH_COUNT:" + settingPrefs.getInt("TotalLaunchCount", 233));
        Log.d("TOTAL_LAUNCH_COUNT", "TOTAL_LAUNCH_DAY_COUNT:" + settingPrefs.getInt("TotalLaunchDayCount", 233));
    }

    /**
     * Formats both times as year:month:day in the default time zone and compares the strings; a
     * new formatter is created on each call.
     */
    private static boolean isDifferentDay(long last_time, long current_time) {
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy:MM:dd");
        java.util.Date time1 = new java.util.Date(last_time);
        java.util.Date time2 = new java.util.Date(current_time);
        String s1 = formatter.format(time1);
        String s2 = formatter.format(time2);
        return !s1.equals(s2);
    }


    /**
     * Shares the "TotalLaunchCount" file with recordTotalLaunch. A missing count starts from 0, so
     * the first capture stores 1.
     */
    public static void recordCapture(Context context) {
        SharedPreferences settingPrefs = context.getSharedPreferences("TotalLaunchCount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPrefs.edit();
        editor.putInt("TotalCaptureCount", settingPrefs.getInt("TotalCaptureCount", 0) + 1);
        editor.apply();
        Log.d("TOTAL_LAUNCH_COUNT", "TOTAL_CAPTURE_COUNT:" + settingPrefs.getInt("TotalCaptureCount", 233));
    }


    /**
     * Counts under 1000 are shown as they are; larger ones are cut to one decimal with K or M.
     * 1234 becomes 12, then 1.2, giving "1.2K"; 1000 gives "1.0K"; 2,560,000 gives "2.5M".
     * Negative counts and counts of 1,000,000,000 or more match no branch and return the empty
     * string.
     */
    public static String formatCount(int count) {
        String cnt = "";
        try {
            if (count >= 0 && count < 1000) {
                cnt = String.valueOf(count);
            } else if (count >= 1000 && count < 1000000) {
                // Integer division first drops the digits below the hundreds, so the result is
                // truncated, not rounded: 1999 becomes 19, then "1.9K".
                count = count / 100;
                float value = (float) count / 10;
                StringBuffer buffer = new StringBuffer();
                buffer.append(value);
                buffer.append('K');
                cnt = buffer.toString();
            } else if (count >= 1000000 && count < 1000000000) {
                count = count / 100000;
                float value = (float) count / 10;
                StringBuffer buffer = new StringBuffer();
                buffer.append(value);
                buffer.append('M');
                cnt = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cnt;
    }
}
