/*
 * Exports readings as CSV text. The header is "时间" followed by every name from the names table,
 * then one line per distinct time between time1 and time2 inclusive, holding that time and its
 * TEMP values joined by group_concat. The text is written to output/data.csv under the storage
 * directory, and the returned Result carries that file's absolute path.
 */
package cn.normevel.serial.utils;

import android.database.Cursor;

import cn.normevel.serial.bean.Result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Excel {
    public static Result excel_0x01(String time1, String time2) throws Exception {
        Result result = Sqlite.query("SELECT name FROM names");
        if (!result.getOk()) {
            throw new Exception("查询点位失败");
        }

        JSONArray points = (JSONArray) result.getMsg();
        if (points.isEmpty()) {
            throw new Exception("没有点位数据");
        }

        StringBuilder content = new StringBuilder();
        content.append("时间");
        for (int i = 0; i < points.size(); i++) {
            JSONObject jsonObject = points.getJSONObject(i);
            content.append(",").append(jsonObject.getString("name"));
        }

            String sql = "SELECT time,group_concat( TEMP ) temps FROM temps WHERE time >= ? AND time <= ? GROUP BY time ORDER BY time,names_id ASC";
            Cursor cursor = Sqlite.getInstance().rawQuery(sql, new String[]{time1, time2});
            while (cursor.moveToNext()) {
                content.append("\n");
                content.append(cursor.getString(0));
                content.append(",");
                content.append(cursor.getString(1));
            }
            cursor.close();

        return new FileIO("output/data.csv").write(content.toString());
    }
}
