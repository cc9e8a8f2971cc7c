package com.elnero.cloud.ui.lock;

/**
 * Cloud sync errors that the lock helpers recognise by their HTTP code.
 */
public enum CloudGraphError {

    GRAPH_CONTROLLER_LOCK_GRAPH_404(404, "Cloud graph not found");

    private final int code;
    private final String msg;

    CloudGraphError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
