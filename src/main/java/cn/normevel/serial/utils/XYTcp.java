package cn.normevel.serial.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

class XYTcp extends XY {
    private Socket socket=null;

    @Override
    public boolean open(JSONObject prop) {
        // Both ip and port must be present, or open fails with a message.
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
            // close may run before any successful open; the exception from a null socket is
            // ignored.
            socket.close();
        }catch (Exception ex){

        }
    }

    @Override
    public boolean send(String hexCmd) {
        try {
            OutputStream os=socket.getOutputStream();
            InputStream is=socket.getInputStream();
            BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(os));
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(is));
            bufferedWriter.write(Convert.HexToCharArr(hexCmd));
            bufferedWriter.flush();

            //每100ms读取一次，连续5次没有读到数据则结束
            int cnt = 0;
            StringBuilder str=new StringBuilder();
            while (cnt<5) {
                Thread.sleep(100);
                String s = bufferedReader.ready() ? bufferedReader.readLine() : null;
                // Empty lines count as no data and do not reset the counter.
                if(s != null && !"".equals(s)) {
                    str.append(s);
                    cnt=0;
                } else cnt++;
            }
            Serial.callback(str.toString().getBytes());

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
