package com.jalbetra.nicebundle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbetra.nicebundle.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, its host here, doing the device's and the user's part: external storage
 * mounted with its Download/ folder, MainActivity launched, the storage permission request answered, the main
 * looper idled while the app works. Prints what the screen shows. Not in the plain test run; the README starts it:
 * -Dnicebundle.url=URL the download server, -Dnicebundle.deny=true denies the permission,
 * -Dnicebundle.install=N taps btn_install of row N (or the update dialog's "설치") and waits for the install.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

    /** A new folder for each run, the same for all its tests: FileProvider keeps the first root it sees. */
    private static final File SDCARD = new File("target/sdcard-" + ProcessHandle.current().pid()).getAbsoluteFile();
    private static int toastsPrinted;

    /** Mounts external storage with its Download/ folder, as a device has it. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(SDCARD, "Download").mkdirs();
    }

    /**
     * Launches MainActivity against the server at url, answers its permission request if it makes one, and idles
     * until the screen shows what came of it: the update dialog, the list or a toast.
     */
    static MainActivity launch(String url, boolean grant) throws InterruptedException {
        GlobalApplication.URL = url;
        toastsPrinted = 0;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(activity.getApplication()).clearNextStartedActivities(); // the request's own, now answered
        }
        RecyclerView list = activity.findViewById(R.id.recyclerview_main_list);
        idleUntil(() -> list.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != before
                || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    /** Idles until the app starts an activity (the install intent) and returns its intent, or null. */
    static Intent startedIntent(MainActivity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Idles the main looper while background threads work, until done holds or ten seconds pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toastsPrinted) {
                toastsPrinted = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** Lays the list out and returns row n (from 1) as the screen shows it. */
    static RecyclerView.ViewHolder row(MainActivity activity, int n) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_main_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(n - 1);
    }

    static TextView text(RecyclerView.ViewHolder row, int id) {
        return row.itemView.findViewById(id);
    }

    @Test
    public void start() throws InterruptedException {
        mountStorage();
        MainActivity activity = launch(System.getProperty("nicebundle.url", GlobalApplication.URL),
                !Boolean.getBoolean("nicebundle.deny"));
        RecyclerView list = activity.findViewById(R.id.recyclerview_main_list);
        TextView version = activity.findViewById(R.id.tv_bundle_version);
        System.out.println("tv_bundle_version: " + version.getText());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        for (int n = 1; list.getAdapter() != null && n <= list.getAdapter().getItemCount(); n++) {
            RecyclerView.ViewHolder row = row(activity, n);
            System.out.println("row: " + text(row, R.id.id_listItem).getText() + " " + text(row, R.id.fileName).getText());
        }

        int install = Integer.getInteger("nicebundle.install", 0);
        if (install == 0) {
            return;
        }
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            text(row(activity, install), R.id.btn_install).performClick();
        }
        Intent intent = startedIntent(activity);
        if (intent != null) {
            File file = new File(SDCARD, "Download/" + intent.getData().getLastPathSegment());
            System.out.println("saved: " + file + " (" + file.length() + " bytes)");
            System.out.println("started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }
}
