/*
 * Base for the transports that Serial drives: each subclass implements open, close, send and
 * status. The Activity is read from Control when an instance is built, and msg holds the last
 * error text that Serial reports.
 */
package cn.normevel.serial.utils;

import android.app.Activity;

import cn.normevel.serial.Control;

import com.alibaba.fastjson.JSONObject;

abstract class XY {

    protected Activity activity = Control.getActivity();
    private String msg;

    public abstract boolean open(JSONObject config);

    public abstract void close();

    public abstract boolean send(String hex);

    public abstract boolean status();

    public String getMessage() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
