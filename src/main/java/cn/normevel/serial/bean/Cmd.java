/*
 * Holds one request, a command name with an untyped payload, through plain getters and setters.
 */
package cn.normevel.serial.bean;

public class Cmd {
    private String cmd;
    private Object data;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
