/*
 * Starts and stops the app's shared services from one Activity. open keeps the Activity in a
 * static field for the other classes, asks for storage permissions, optionally puts the bundled
 * SQLite database in place and opens it, then starts the HTTP server that serves the web page and
 * the command API. open must run before anything calls getActivity, and close shuts the database
 * and the server again.
 */
package cn.normevel.serial;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.normevel.serial.utils.HttpService;
import cn.normevel.serial.utils.Sqlite;
import cn.normevel.serial.utils.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Control {
    private static Activity activity = null;
    private static HttpService httpService = null;

    public static void open(Activity activity, boolean isNeedSqlite) throws Exception {
        // 保存上下文对象
        Control.activity = activity;

        // 申请读取/存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so open carries on without waiting for the user's
                // answer.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
            }
        }

        // 初始化数据库
        if (isNeedSqlite) {
            String dbName = "data.db";
            String dbPath = Storage.getPath() + dbName;

            // The asset is copied only when no file exists yet, so a database changed at run time
            // is kept on later starts.
            if (!new File(dbPath).exists()) {
                try {
                    InputStream is = activity.getAssets().open(dbName);
                    FileOutputStream fos = new FileOutputStream(new File(dbPath));
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    throw new Exception("写出数据库失败");
                }
            }

            if (!Sqlite.open(dbPath)) {
                throw new Exception("打开数据库失败");
            }
        }

        // 启动HTTP服务
        try {
            // The server listens on the fixed port 15923; if it cannot start, the failure surfaces
            // as the fixed message below.
            httpService = new HttpService(15923);
            httpService.start();
        } catch (Exception e) {
            throw new Exception("启动HTTP失败");
        }
    }

    public static void close() {
        // Safe to call even when open skipped the database, since Sqlite.close returns early
        // without an open handle.
        Sqlite.close();
        if (httpService != null) {
            httpService.stop();
        }
    }


    public static Activity getActivity() {
        return activity;
    }
}
