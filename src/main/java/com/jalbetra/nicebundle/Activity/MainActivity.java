/*
 * Fetches a file list from a server through RetrofitConnectionAPI, offers an update when the list
 * holds a bundle entry newer than this app's own version, and otherwise lists the other entries in
 * a RecyclerView whose rows download and install an APK. Control runs from onCreate through the
 * storage permission check to getBundleVersion, which splits the response into bundleObject and
 * applicationArray for the later steps to read. Downloads run in DownloadTask, which writes into
 * the folder chosen by getDownloadDirectory and passes the file to the system installer through
 * installAPK. mProgressDialog is shared: downloadAPK creates it, and the task shows, updates and
 * dismisses it.
 */
package com.jalbetra.nicebundle.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbetra.nicebundle.Adapter.ApplicationAdapter;
import com.jalbetra.nicebundle.BuildConfig;
import com.jalbetra.nicebundle.Model.Application;
import com.jalbetra.nicebundle.R;
import com.jalbetra.nicebundle.Util.Dlog;
import com.jalbetra.nicebundle.Util.RetrofitConnectionAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Masking with 0xff keeps the request code between 0 and 255, within the range
     * requestPermissions accepts.
     */
    private static final int REQUEST_PERMISSION = (MainActivity.class.hashCode() & 0xff);

    /**
     * Every non-bundle entry from the last server response, in server order; makeList turns it
     * into rows.
     */
    private JSONArray applicationArray;
    /**
     * The server entry whose filetype is "bundle", or null if the response had none.
     */
    private JSONObject bundleObject;

    private TextView tvBundleVersion;
    private ApplicationAdapter mAdapter;
    /**
     * Row data for the adapter; the click listener indexes it by adapter position, so it must stay
     * in the same order as the rows.
     */
    private ArrayList<Application> applicationArrayList;

    /**
     * Created anew by each downloadAPK call before its task starts, because onPreExecute shows it
     * at once.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvBundleVersion = findViewById(R.id.tv_bundle_version);

        // Shows this app's installed version name, or the placeholder text when it can't be read.
        tvBundleVersion.setText(getVersionInfo(this));

        // The server fetch starts only from here or from the permission callback, so nothing loads
        // until storage access is granted.
        checkPermission();
    }

    /**
     * 앱 버전 얻어오기
     */
    public String getVersionInfo(Context context) {
        // A null context and a failed package lookup both give the same placeholder text.
        if (context == null) {
            return "설치되지 않음";
        }

        String versionInfo = "설치되지 않음";

        try {
            // Flag 0 asks only for the basic package info, which is enough to read versionName.
            versionInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Dlog.e("getVersionInfo :" + e.getMessage());
        }

        return versionInfo;
    }


    private void checkPermission() {
        // 저장소 읽기/쓰기 권한이 있는지 확인
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Both read and write must already be granted to skip the request and load the list at
            // once.
            getBundleVersion();
        } else {

            // The rationale toast depends only on the write permission's flag and is shown before
            // the request, not in place of it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "파일 다운로드를 위하여 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
            }

            // Asks for both permissions together; the result comes back in
            // onRequestPermissionsResult under REQUEST_PERMISSION.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE ,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);

        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Dlog.e("requestCode = " + requestCode);
        if (requestCode == REQUEST_PERMISSION) {
            // One denied permission is enough to stop. If grantResults is empty, the loop does
            // nothing and the fetch still runs.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "모든 권한이 설정되어야 앱을 사용하실 수 있습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            getBundleVersion();
        } else {
            // Codes that aren't ours go to the superclass so other permission requests still get
            // their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    private void getBundleVersion() {

        // An empty map is sent as the JSON body; the request carries no filter fields.
        HashMap<String, Object> payload = new HashMap<>();

        RetrofitConnectionAPI.setConnect().postFileList("application/json; charset=utf-8",payload).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) { // a failing server has no body to read
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    JSONObject responseJsonObject = new JSONObject(response.body().string());
                    Dlog.e("responseJsonObject = " + responseJsonObject.toString());
                    // Both fields are reset on each response so entries from an earlier call can't
                    // remain.
                    bundleObject = null;
                    applicationArray = new JSONArray();

                    JSONArray jsonArray = responseJsonObject.getJSONArray("data");
                    for (int i=0; i < jsonArray.length(); i++){
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        Dlog.e("jsonData = " + jsonData.toString());
                        // If several entries have filetype "bundle", the last one wins; every
                        // other entry goes to the list.
                        if(jsonData.getString("filetype").equals("bundle")){
                            bundleObject = jsonData;
                        }else{
                            applicationArray.put(jsonData);
                        }

                    }

                    // The update dialog and the list are alternatives: when an update is offered,
                    // makeList isn't called on this path.
                    if(bundleObject != null && needUpdate(bundleObject.getString("fileversion"))){
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Bundle 앱 업데이트")
                                .setMessage("Bundle 앱 업데이트 사항이 있습니다.");
                        builder.setPositiveButton("설치", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) // 여기서 Environment는 android.os 입니다.
                                {
                                    // The folder is external storage when it is mounted for
                                    // writing, otherwise the data directory (see
                                    // getDownloadDirectory).
                                    final File root = new File(getDownloadDirectory());
                                    Log.d("DOWNLOAD", "다운로드중" );

                                    if (!root.exists()) { // 하위 디렉토리 없으면 생성
                                        root.mkdirs();
                                    } else{
                                        // An earlier copy of the bundle file is deleted before the
                                        // new download. If the name is rejected by
                                        // getDownloadFile, nothing is deleted and the download
                                        // itself then fails inside the task.
                                        File file = null;
                                        try {
                                            file = getDownloadFile(bundleObject.getString("filename"));
                                        } catch (JSONException | IOException e) {
                                            e.printStackTrace();
                                        }
                                        if(file != null && file.exists()){
                                            file.delete();
                                        }
                                    }
                                    downloadAPK(bundleObject);
                                } else {
                                    Toast.makeText(MainActivity.this, "파일 경로 이상", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else {
                        makeList();
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // Bad JSON or a failed body read reaches the same toast as a network failure.
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MainActivity.this, "API 응답 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void makeList() {

        applicationArrayList = new ArrayList<>();

        // An entry missing any of the five keys throws JSONException and is skipped, so the list
        // can be shorter than applicationArray.
        for(int i = 0; i < applicationArray.length(); i++){
            try {
                JSONObject object = applicationArray.getJSONObject(i);
                int no = object.getInt("no");
                String fileName = object.getString("filename");
                String fileVersion = object.getString("fileversion");
                String filePath = object.getString("filepath");
                String fileType = object.getString("filetype");
                Application application = new Application(no,fileName,fileVersion,filePath,fileType);
                applicationArrayList.add(application);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final RecyclerView recyclerView = findViewById(R.id.recyclerview_main_list);
        LinearLayoutManager manager = new LinearLayoutManager(this); // 매니저 생성
        recyclerView.setLayoutManager(manager); // 매니저 설정
        // The adapter gets the same list object that the click listener reads, so positions line
        // up.
        mAdapter = new ApplicationAdapter(applicationArrayList, new ApplicationAdapter.ApplicationClickListener() {
            @Override
            public void itemClickListener(View view, int position) {
                // Rebuilds a JSONObject with the keys downloadAPK and DownloadTask read:
                // "filepath" as the download URL and "filename" as the local file name.
                JSONObject object = new JSONObject();
                try {
                    object.put("no",applicationArrayList.get(position).getNo());
                    object.put("filename",applicationArrayList.get(position).getFileName());
                    object.put("fileversion",applicationArrayList.get(position).getFileVersion());
                    object.put("filepath",applicationArrayList.get(position).getFilePath());
                    object.put("filetype",applicationArrayList.get(position).getFileType());
                    downloadAPK(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView.setAdapter(mAdapter); // 어댑터 설정
        // The divider follows the manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                manager.getOrientation()));
    }


    /**
     * 서버의 Bundle 버전 정보와 앱의 버전 정보 비교
     */
    private boolean needUpdate(String server_version) {
        Dlog.e("minimumVersion = " + server_version);
        // Each dot-separated part must be an integer, or parseInt throws NumberFormatException.
        String[] minVersionArray = server_version.split("\\.");
        int[] int_minVersion = new int[minVersionArray.length];
        for (int i = 0; i < minVersionArray.length; i++) {
            int_minVersion[i] = Integer.parseInt(minVersionArray[i]);
        }

        Dlog.e("BuildConfig.VERSION_NAME = " + BuildConfig.VERSION_NAME);
        String[] appVersionArray = BuildConfig.VERSION_NAME.split("\\.");
        int[] int_appVersion = new int[appVersionArray.length];
        for (int i = 0; i < appVersionArray.length; i++) {
            int_appVersion[i] = Integer.parseInt(appVersionArray[i]);
        }

        Dlog.e("int_appVersion0 " + int_appVersion[0]);
        Dlog.e("int_minVersion0 " + int_minVersion[0]);
        // Compares major, then minor, then patch. Example: server "1.2.3" and app "1.2.1" have
        // equal major and minor, and patch 1 < 3 gives true; app "2.0.0" against server "1.9.9"
        // returns false at major; equal versions fall through to false.
        if (int_appVersion[0] < int_minVersion[0]) {
            return true;
        } else if (int_appVersion[0] > int_minVersion[0]) {
            return false;
        } else {
            if (int_appVersion[0] == int_minVersion[0]) {

                Dlog.e("int_appVersion1 " + int_appVersion[1]);
                Dlog.e("int_minVersion1 " + int_minVersion[1]);
                if (int_appVersion[1] < int_minVersion[1]) {
                    return true;
                } else if (int_appVersion[1] > int_minVersion[1]) {
                    return false;
                } else {
                    if (int_appVersion[1] == int_minVersion[1]) {

                        Dlog.e("int_appVersion2 " + int_appVersion[2]);
                        Dlog.e("int_minVersion2 " + int_minVersion[2]);
                        if (int_appVersion[2] < int_minVersion[2]) {
                            return true;
                        }

                    }
                }
            }
        }

        return false;
    }



    /**
     * 다운로드 태스크
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Used for the wake lock and toasts; installAPK and getDownloadFile are called on the
         * outer activity.
         */
        private Context context;
        /**
         * Server entry whose "filename" names the local file for both writing and installing.
         */
        private JSONObject object;
        /**
         * Partial wake lock held from onPreExecute until onPostExecute or onCancelled, so the CPU
         * keeps running while the screen may go off.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context, JSONObject object) {
            this.context = context;
            this.object = object;
        }

        @Override
        protected String doInBackground(String... sUrl) {

            // sUrl[0] is the entry's "filepath" value as passed by downloadAPK.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(sUrl[0]);
            HttpResponse response = null;
            try {
                response = client.execute(get);
                // Any status other than 200 is treated as a failure, leading to the failure result
                // below.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    throw new IOException();

                HttpEntity entity = response.getEntity();

                // getContentLength returns a negative value when the size is unknown; the cast to
                // int also assumes the file is under 2 GB.
                int total = (int) entity.getContentLength();

                Dlog.e("fileSize = " + total);
                Dlog.e("path = " + getDownloadDirectory() + object.getString("filename"));
                try (InputStream is = entity.getContent();
                     FileOutputStream fos = new FileOutputStream(getDownloadFile(object.getString("filename")))) {

                    byte[] buf = new byte[1024];
                    int count = 0;
                    int progress = 0;
                    // Each chunk adds to the running byte count. Example: total 2048, after the
                    // first 1024-byte read progress is 1024, and 1024 * 100 / 2048 publishes 50.
                    while ((count = is.read(buf)) > 0) {
                        progress += count;
                        if (total > 0) { // 크기를 모르면 진행률 없이 표시
                            // The long multiply keeps progress * 100 from overflowing int for
                            // files above about 21 MB.
                            publishProgress((int) (progress * 100L / total));
                        }
                        fos.write(buf, 0, count);
                    }
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // A non-null result tells onPostExecute to show the failure toast and not install.
                return e.toString(); // 실패: 설치하지 않음
            }

            // Null means the whole body was written and the streams closed.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread within execute, which is why downloadAPK must create
            // mProgressDialog first.
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The dialog starts indeterminate and switches to a 0 to 100 bar on the first update;
            // with unknown size it stays indeterminate.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            // The lock is released before the result is checked, so it is let go on success and on
            // failure.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, "다운로드 실패", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Installs from the same path the task wrote to, rebuilt from the entry's
                // "filename".
                installAPK(getDownloadFile(object.getString("filename")).getPath());
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String result) {
            // After cancel, onPostExecute isn't called, so the wake lock must be released here
            // too.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * APK 파일 다운로드
     */
    private void downloadAPK(JSONObject object) {
        // A null entry only shows a toast; no dialog or task is created.
        if(object != null){


            // init progress dialog
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("APK 파일 다운로드 중...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelable lets back or an outside tap cancel the dialog, which then cancels the
            // task through the listener below.
            mProgressDialog.setCancelable(true);

            // 다운로드 시작
            final DownloadTask downloadTask = new DownloadTask(this, object);
            try {
                // If "filepath" is missing, the task never starts and the dialog is never shown.
                downloadTask.execute(object.getString("filepath"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 취소 이벤트
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // true interrupts the worker thread, which can stop a blocking read.
                    downloadTask.cancel(true);
                }
            });

        }else{
            Toast.makeText(this, "Bundle APK 파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * APK 파일 설치
     */
    private void installAPK(String fileName)  {
        Toast.makeText(this, "설치 시작", Toast.LENGTH_SHORT).show();
        Dlog.e("filename = " + fileName);

        File apkFile = new File(fileName);
        Uri uri = Uri.fromFile(apkFile);

        // Android 버전이 Android N 버전보다 같거나 높은 경우
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider를 사용하려는 uri 선언
            uri = FileProvider.getUriForFile(this, "com.jalbetra.nicebundle.provider", apkFile);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // Replaces the data set in the constructor with the same URI plus the APK MIME type, which
        // the installer needs.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        // setFlags replaces all flags, so the read grant is added after it, not before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI on N and above.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);

    }

    private String getDownloadDirectory() {
        String strDirectory = "";
        if (isUsableSDCard(true)) {
            // Ends in a slash because getDownloadFile adds the file name directly to this string.
            strDirectory = Environment.getExternalStorageDirectory().getPath() + "/Download/";
        } else {
            // Used when external storage isn't mounted for writing; the read-only state doesn't
            // count here because of the true argument.
            strDirectory = Environment.getDataDirectory().getAbsolutePath() + "/Download/";
        }

        return strDirectory;
    }

    private File getDownloadFile(String fileName) throws IOException {
        // Accepts only a plain file name. Example: "sub/app.apk" has getName "app.apk", which
        // differs, so it is rejected like "", "." and "..".
        if (fileName == null || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)
                || !new File(fileName).getName().equals(fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return new File(getDownloadDirectory() + fileName);
    }

    private boolean isUsableSDCard(boolean bWriteCheck) {
        String sd = Environment.getExternalStorageState();
        // MEDIA_MOUNTED always counts as usable; read-only counts only when bWriteCheck is false.
        if (Environment.MEDIA_MOUNTED.equals(sd)) {
            return true;
        } else if (!bWriteCheck && Environment.MEDIA_MOUNTED_READ_ONLY.equals(sd)) {
            return true;
        }

        return false;
    }

}
