/*
 * Drives MainActivity against a MockWebServer whose dispatcher answers each GET with "bytes of "
 * plus the path, and any other method with a catalogue JSON built at request time from
 * bundleVersion, secondApp and catalogueStatus. Because those fields are read only when a request
 * arrives, a test must set them before it calls launch. Setup starts the server on a free loopback
 * port and mounts storage, and the LaunchMainActivity helpers then answer the permission request,
 * idle the looper and read rows or the started intent.
 */
package com.jalbetra.nicebundle;

import static com.jalbetra.nicebundle.LaunchMainActivity.idleUntil;
import static com.jalbetra.nicebundle.LaunchMainActivity.launch;
import static com.jalbetra.nicebundle.LaunchMainActivity.row;
import static com.jalbetra.nicebundle.LaunchMainActivity.startedIntent;
import static com.jalbetra.nicebundle.LaunchMainActivity.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbetra.nicebundle.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own server and its own
     * field values.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Equal to the build's version by default, which yields the list rather than the update
     * dialog; null drops the bundle entry from the catalogue.
     */
    private String bundleVersion = BuildConfig.VERSION_NAME;
    private String secondApp = "camera.apk";
    private int catalogueStatus = 200;
    private String url;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // For example, GET /files/camera.apk gets the body "bytes of /files/camera.apk",
                // which the install tests compare with the saved file.
                if (request.getMethod().equals("GET")) {
                    return new MockResponse().setBody("bytes of " + request.getPath());
                }
                // Entry no 1 is the bundle, present only when bundleVersion is non-null, followed
                // by memo.apk as no 2 and secondApp as no 3; a 500 status still carries this body.
                return new MockResponse().setResponseCode(catalogueStatus).setBody("{\"data\":["
                        + (bundleVersion == null ? "" : entry(1, "nicebundle.apk", bundleVersion, "bundle") + ",")
                        + entry(2, "memo.apk", "2.1.0", "app") + "," + entry(3, secondApp, "1.3.2", "app") + "]}");
            }
        });
        // Port 0 lets the system choose a free port, and url then ends in "/".
        server.start(InetAddress.getLoopbackAddress(), 0);
        url = server.url("/").toString();
        // Mounted before any launch, since downloads are written under the Download/ folder it
        // creates.
        LaunchMainActivity.mountStorage();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * filepath is this server's own /files/ URL, so the app's download request reaches the GET
     * branch above.
     */
    private String entry(int no, String name, String version, String type) {
        return String.format("{\"no\":%d,\"filename\":\"%s\",\"fileversion\":\"%s\",\"filepath\":\"%s\",\"filetype\":\"%s\"}",
                no, name, version, server.url("/files/" + name), type);
    }

    /**
     * The same place LaunchMainActivity reads the saved file from: Download/ under external
     * storage.
     */
    private static File download(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    @Test
    public void startShowsTheManifestVersion() {
        // Built without a permission answer or idling, so only the version label is checked and
        // the server's answer plays no part.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.tv_bundle_version);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());
    }

    @Test
    public void deniedPermissionShowsToastAndFetchesNothing() throws Exception {
        launch(url, false);
        assertEquals("모든 권한이 설정되어야 앱을 사용하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
        // takeRequest with a timeout returns null when no request arrived within one second, which
        // shows no catalogue was fetched.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void grantedPermissionPostsForTheCatalogue() throws Exception {
        launch(url, true);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /myNiceBundleApp", request.getMethod() + " " + request.getPath());
        // Searches every log line for a catalogue file name, so the check fails if the catalogue
        // is logged.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("memo.apk"))); // not a debug build
    }

    @Test
    public void failedCatalogueCallShowsToast() throws Exception {
        catalogueStatus = 500;
        launch(url, true);
        assertEquals("API 응답 실패", ShadowToast.getTextOfLatestToast());
        // Without the reset, the second launch would stop idling at once, because its end
        // condition counts toasts already shown.
        ShadowToast.reset();
        // The second launch meets a closed port rather than an error status, and must give the
        // same toast.
        server.shutdown();
        launch(url, true);
        assertEquals("API 응답 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerBundleIsDownloadedAndInstalledFromTheUpdateDialog() throws Exception {
        // "1.0.1" is newer in its patch than "1.0.0", so the update dialog is shown in place of
        // the list.
        bundleVersion = "1.0.1";
        MainActivity activity = launch(url, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bundle 앱 업데이트", shadowOf(dialog).getTitle());
        assertEquals("Bundle 앱 업데이트 사항이 있습니다.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = startedIntent(activity);
        assertEquals("content://com.jalbetra.nicebundle.provider/download/nicebundle.apk", intent.getData().toString());
        assertEquals("bytes of /files/nicebundle.apk", Files.readString(download("nicebundle.apk").toPath()));
    }

    @Test
    public void updateDialogShowsOnlyForANewerMajorMinorOrPatch() throws Exception {
        // A null adapter stands for the dialog. For example, "1.1.0" beats "1.0.0" in minor and
        // gives the dialog, "0.9.9" gives the list, and null removes the bundle entry and gives
        // the list.
        String[][] cases = {{"2.0.0", "dialog"}, {"1.1.0", "dialog"}, {"1.0.0", "list"}, {"0.9.9", "list"}, {null, "list"}};
        for (String[] c : cases) {
            bundleVersion = c[0];
            RecyclerView list = launch(url, true).findViewById(R.id.recyclerview_main_list);
            // The version is passed as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], list.getAdapter() == null ? "dialog" : "list");
        }
    }

    @Test
    public void updateWithoutMountedStorageShowsToast() throws Exception {
        bundleVersion = "1.0.1";
        MainActivity activity = launch(url, true);
        // Unmounted after launch but before the tap, so storage is found missing only when the
        // download starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("파일 경로 이상", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void listShowsOneNumberedRowPerApp() throws Exception {
        MainActivity activity = launch(url, true);
        RecyclerView list = activity.findViewById(R.id.recyclerview_main_list);
        // Two rows for three entries: the bundle entry gets no row. The rows show 1 and 2 although
        // the entries are numbered 2 and 3.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = row(activity, 1);
        RecyclerView.ViewHolder second = row(activity, 2);
        assertEquals("1", text(first, R.id.id_listItem).getText().toString());
        assertEquals("memo.apk(2.1.0)", text(first, R.id.fileName).getText().toString());
        assertEquals("2", text(second, R.id.id_listItem).getText().toString());
        assertEquals("camera.apk(1.3.2)", text(second, R.id.fileName).getText().toString());
    }

    @Test
    public void installButtonDownloadsThatRowsAppAndStartsTheInstaller() throws Exception {
        MainActivity activity = launch(url, true);
        // Row 2 is camera.apk, the third catalogue entry.
        text(row(activity, 2), R.id.btn_install).performClick();
        Intent intent = startedIntent(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.jalbetra.nicebundle.provider/download/camera.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("bytes of /files/camera.apk", Files.readString(download("camera.apk").toPath()));
    }

    @Test
    public void fileNameThatIsNotPlainIsNeitherWrittenNorInstalled() throws Exception {
        // The name climbs out of Download/, so download(secondApp) points at x.apk directly under
        // external storage.
        secondApp = "../x.apk";
        MainActivity activity = launch(url, true);
        text(row(activity, 2), R.id.btn_install).performClick();
        // Waits for the latest dialog to close before checking that no file and no install intent
        // came of the tap.
        idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(download(secondApp).exists());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
