package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG's XGIOperateCallback (not served): the result of an XG operation.
 */
public interface XGIOperateCallback {

    /**
     * @param data the operation's result, the token for a registration
     * @param flag result code
     */
    void onSuccess(Object data, int flag);

    /**
     * @param data the operation's data
     * @param errCode error code, never 0
     * @param msg error message
     */
    void onFail(Object data, int errCode, String msg);

}
