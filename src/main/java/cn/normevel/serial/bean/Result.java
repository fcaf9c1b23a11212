/*
 * Outcome passed between the helpers and the HTTP layer: isOk tells success or failure and msg
 * carries the payload or error text. The no-argument constructor means success with no payload.
 */
package cn.normevel.serial.bean;

public class Result {
    private Boolean isOk;
    private Object msg;

    public Result() {
        this.isOk = true;
        this.msg = null;
    }

    public Result(Boolean isOk, Object msg) {
        this.isOk = isOk;
        this.msg = msg;
    }

    public Boolean getOk() {
        return isOk;
    }

    public void setOk(Boolean ok) {
        isOk = ok;
    }

    public Object getMsg() {
        return msg;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }
}
