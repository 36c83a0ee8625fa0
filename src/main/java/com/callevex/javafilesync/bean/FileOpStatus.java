/*
 * Outcomes of creating a remote file or directory, each carrying a message from getMsg.
 */
package com.callevex.javafilesync.bean;

public enum FileOpStatus {
    SUCCESS("创建成功"),
    EXIST("文件已存在"),
    NO_PERMISSION("文件或目录没有创建的权限"),
    UNKNOWN("未知错误");

    private final String msg;

    FileOpStatus(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
