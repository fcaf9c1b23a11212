/*
 * Serial transport built on SerialHelper. open requires the port name in config key "com" and
 * takes the baud rate from "btl", defaulting to 9600. The nested helper subclass forwards each
 * received block's bytes to Serial.callback, and status and close go through the helper.
 */
package cn.normevel.serial.utils;

import cn.normevel.serial.bean.ComBean;

import com.alibaba.fastjson.JSONObject;

class XYRtu extends XY {

    private final _SerialHelper Com = new _SerialHelper();

    @Override
    public boolean open(JSONObject config) {
        int btl;
        String com;

        if (!config.containsKey("com")) {
            this.setMsg("未正确设置串口配置");
            return false;
        }
        com = config.getString("com");
        if (config.containsKey("btl")) {
            btl = config.getIntValue("btl");
        } else {
            btl = 9600;
        }
        Com.setBaudRate(btl);
        Com.setPort(com);
        try {
            // Any exception from opening the port becomes the fixed "打开串口失败" message.
            Com.open();
        } catch (Exception e) {
            this.setMsg("打开串口失败");
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        Com.stopSend();
        Com.close();
    }

    @Override
    public boolean send(String hex) {
        try {
            Com.sendHex(hex);
        } catch (Exception e) {
            this.setMsg(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean status() {
        return Com.isOpen();
    }

    static class _SerialHelper extends SerialHelper {
        @Override
        protected void onDataReceived(ComBean ComRecData) {
            Serial.callback(ComRecData.bRec);
        }
    }
}
