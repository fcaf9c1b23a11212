/*
 * Carries the XY transport over a TCP socket: open connects using the "ip" and "port" config
 * entries, and send writes a hex command as raw bytes, gathers whatever reply arrives and passes
 * its bytes to Serial.callback. The socket field is shared by all methods, so send and close act
 * only on a socket that open has connected.
 */
package cn.normevel.serial.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class XYTcp extends XY {
    private Socket socket=null;

    @Override
    public boolean open(JSONObject prop) {
        // If either key is missing, no connection is tried and the method reports failure.
        if (prop.containsKey("ip") && prop.containsKey("port")){
            String ip=prop.getString("ip");
            int port=prop.getIntValue("port");
            try {
                socket=new Socket(ip,port);

                return true;
            }catch (Exception ex){
                setMsg("打开Tcp失败");
                return false;
            }
        }
        setMsg("未正确设置TCP配置");
        return false;
    }

    @Override
    public void close() {
        try {
            socket.close();
        }catch (Exception ex){

        }
    }

    @Override
    public boolean send(String hexCmd) {
        try {
            OutputStream os=socket.getOutputStream();
            InputStream is=socket.getInputStream();
            // ISO-8859-1 maps each char 0–255 to exactly one byte, so writing and reading keep raw
            // bytes unchanged.
            BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.ISO_8859_1));
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
            bufferedWriter.write(Convert.HexToCharArr(hexCmd));
            bufferedWriter.flush();

            //每100ms读取一次，连续5次没有读到数据则结束
            int cnt = 0;
            StringBuilder str=new StringBuilder();
            char[] buffer=new char[1024];
            // Each byte that arrives resets cnt to 0, so the loop ends only after five empty polls
            // in a row, at least 500 ms after the last data.
            while (cnt<5) {
                Thread.sleep(100);
                // 只读已到达的字节，不等行尾
                int len = bufferedReader.ready() ? bufferedReader.read(buffer) : 0;
                if(len > 0) {
                    str.append(buffer, 0, len);
                    cnt=0;
                } else cnt++;
            }
            // Encoding with the same charset turns the chars back into the bytes that were
            // received.
            Serial.callback(str.toString().getBytes(StandardCharsets.ISO_8859_1));

            return true;
        }catch (Exception ex){
            setMsg(ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean status() {
        return socket != null && !socket.isClosed();
    }
}
