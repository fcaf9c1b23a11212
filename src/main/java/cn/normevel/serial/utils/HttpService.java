/*
 * Runs an embedded NanoHTTPD server that answers two kinds of request. A POST to /request carries
 * a JSON command, which is dispatched to the file, SQLite, serial, system and export helpers and
 * answered as a JSON envelope. Any other path is served as a file from the app's html assets.
 * Every request passes an origin check first and gets CORS headers.
 */
package cn.normevel.serial.utils;

import android.app.Service;
import android.os.Vibrator;

import cn.normevel.serial.Control;
import cn.normevel.serial.bean.Cmd;
import cn.normevel.serial.bean.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpService extends NanoHTTPD {

    private final Vibrator vibrator;

    public HttpService(int port) {
        super(port);
        vibrator = (Vibrator) Control.getActivity().getSystemService(Service.VIBRATOR_SERVICE);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> header = session.getHeaders();

        // 跨域配置：只接受本服务自己页面的跨域请求
        String origin = header.get("origin");
        if (origin != null && !origin.equals("http://" + header.get("host"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "");
        }
        Response res = newFixedLengthResponse("");
        res.addHeader("Access-Control-Allow-Origin", origin);
        res.addHeader("Access-Control-Allow-Headers", "*");
        res.addHeader("Access-Control-Allow-Methods", "*");
        // Preflight requests end here with the CORS headers and an empty body.
        if (Method.OPTIONS.equals(session.getMethod())) {
            return res;
        }

        StringBuilder body = new StringBuilder();
        Charset charset = StandardCharsets.UTF_8;
        String uri = session.getUri();

        // 访问接口
        if ("/request".equals(uri) && Method.POST.equals(session.getMethod())) {
            Result result = new Result();
            try {
                Map<String, String> headers = new HashMap<>();
                // parseBody stores a raw, non-form POST body under the "postData" key; that body
                // is the JSON command with its cmd and data fields.
                session.parseBody(headers);
                Cmd cmd = JSON.toJavaObject(JSON.parseObject(headers.get("postData")), Cmd.class);
                JSONObject data;
                FileIO fileIO;
                // Each case casts data to the shape it expects. file_write, serial_send and
                // excel_0x01 expect a JSONObject, the path and SQL cases a string, and set_time a
                // Long. A wrong shape throws and is reported through the catch below.
                switch (cmd.getCmd()) {
                    case "file_write":
                        data = (JSONObject) cmd.getData();
                        fileIO = new FileIO(data.getString("path"));
                        result = fileIO.write(data.getString("content"));
                        break;
                    case "file_read":
                        fileIO = new FileIO((String) cmd.getData());
                        result = fileIO.read();
                        break;
                    case "file_info":
                        fileIO = new FileIO((String) cmd.getData());
                        result = fileIO.info();
                        break;
                    case "beep":
                        // Vibrates for 50 ms and leaves result as the default success with a null
                        // msg.
                        vibrator.vibrate(50);
                        break;
                    case "sqlite_exec":
                        result = Sqlite.exec((String) cmd.getData());
                        break;
                    case "sqlite_query":
                        result = Sqlite.query((String) cmd.getData());
                        break;
                    case "sqlite_queryRow":
                        result = Sqlite.queryRow((String) cmd.getData());
                        break;
                    case "sqlite_queryValue":
                        result = Sqlite.queryValue((String) cmd.getData());
                        break;
                    case "serial_status":
                        result = Serial.status();
                        break;
                    case "serial_open":
                        result = Serial.open();
                        break;
                    case "serial_close":
                        result = Serial.close();
                        break;
                    case "serial_send":
                        data = (JSONObject) cmd.getData();
                        result = Serial.send(
                                data.getString("hex"),
                                data.getIntValue("timeout"),
                                data.getString("end"));
                        break;
                    case "get_ip":
                        // System here is this package's own class, which shadows java.lang.System;
                        // that is why the console prints spell out java.lang.System.
                        result = new Result(true, System.getIp());
                        break;
                    case "get_serial":
                        result = new Result(true, JSONArray.toJSON(System.getSerial()));
                        break;
                    case "set_time":
                        result = System.setTime((Long) cmd.getData());
                        break;
                    case "excel_0x01":
                        data = (JSONObject) cmd.getData();
                        String time1 = data.getString("time1");
                        String time2 = data.getString("time2");
                        result = Excel.excel_0x01(time1, time2);
                        break;
                    default:
                        result = new Result(false, "未知操作");
                }
            } catch (Exception e) {
                // Any exception from parsing or from a helper becomes a failure carrying its
                // message, so the client still gets the JSON envelope.
                result = new Result(false, e.getMessage());
            }

            // Success is sent as code 200 and failure as code 101. Both go out with HTTP status
            // 200, with msg holding the payload or the error text.
            if (result.getOk()) {
                body.append(success(result.getMsg()));
            } else {
                body.append(failure(result.getMsg()));
            }
            res.setMimeType("application/json;charset=utf-8");
        } else { // 访问静态文件
            try {
                String fileName = session.getUri();
                if ("/".equals(fileName)) {
                    fileName = "/index.html";
                }
                // 按字节原样读出，换行和二进制内容不变
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Control.getActivity().getAssets().open("html" + fileName), StandardCharsets.ISO_8859_1));
                int c;
                java.lang.System.out.println("html/" + session.getUri());
                while ((c = bufferedReader.read()) != -1) {
                    body.append((char) c);
                }
                bufferedReader.close();
                // Switching the output charset to ISO-8859-1 makes the final getBytes give back
                // the asset's exact bytes; left at UTF-8, each char above 127 would be written as
                // two bytes.
                charset = StandardCharsets.ISO_8859_1;
                // The MIME type depends only on whether the name contains ".css" or ".js"; every
                // other name is labelled text/html.
                if (fileName.contains(".css")) {
                    res.setMimeType("text/css");
                } else if (fileName.contains(".js")) {
                    res.setMimeType("text/javascript");
                } else {
                    res.setMimeType("text/html");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A missing asset answers 404 with an empty body.
                res.setStatus(Response.Status.NOT_FOUND);
            }
        }
        java.lang.System.out.println(body.toString());
        res.setChunkedTransfer(true);
        res.setData(new ByteArrayInputStream(body.toString().getBytes(charset)));
        return res;
    }

    private static String success(Object msg) {
        return response(200, msg);
    }

    private static String failure(Object msg) {
        return response(101, msg);
    }

    /**
     * Builds the envelope; for example, response(200, "ok") gives {"code":200,"msg":"ok"}, and msg
     * may also be a JSONArray from a query.
     */
    private static String response(int code, Object msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("msg", msg);
        return jsonObject.toJSONString();
    }
}
