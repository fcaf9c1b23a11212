/*
 * Keeps one process-wide SQLite handle that open sets and close releases. Results come back as
 * fastjson values: query gives an array of row objects, queryRow the first row, queryValue one
 * value from it. The handle must be open before exec or any query runs; Excel uses it directly
 * through getInstance.
 */
package cn.normevel.serial.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.normevel.serial.bean.Result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

public class Sqlite {

    private static SQLiteDatabase db = null;

    public static boolean open(String path) {
        // While a handle is open, a second call keeps it and ignores the new path.
        if (db != null && db.isOpen()) return true;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void close() {
        if (db == null) return;
        if (!db.isOpen()) return;
        db.close();
    }

    public static Result exec(String sql) {
        db.execSQL(sql);
        return new Result();
    }

    public static Result query(String sql) {
        JSONArray json = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        String[] colNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            JSONObject jsonChild = new JSONObject();
            for (int i = 0; i < colNames.length; i++) {
                // Every column is read with getString, so numbers come back as strings and SQL
                // NULL as null.
                jsonChild.put(colNames[i], cursor.getString(i));
            }
            json.add(jsonChild);
        }
        cursor.close();
        return new Result(true, json);
    }

    public static Result queryRow(String sql) {
        Result result = Sqlite.query(sql);
        if (!result.getOk()) return result;

        JSONArray jsonArray = (JSONArray) result.getMsg();
        if (jsonArray.size() == 0) return new Result(false, "没有行数据");

        return new Result(true, jsonArray.get(0));
    }

    public static Result queryValue(String sql) {
        Result result = Sqlite.queryRow(sql);
        if (!result.getOk()) return result;

        JSONObject jsonObject = (JSONObject) result.getMsg();
        // Takes whichever key the row object's iterator yields first. For a single-column query,
        // such as Serial's config lookup, that is the only column.
        Iterator<String> it = jsonObject.keySet().iterator();
        if (!it.hasNext()) return new Result(false, "没有列数据");

        return new Result(true, jsonObject.get(it.next()));
    }

    public static SQLiteDatabase getInstance() {
        return db;
    }
}
