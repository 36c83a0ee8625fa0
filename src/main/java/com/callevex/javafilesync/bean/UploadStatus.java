/*
 * Results of uploading a file to the remote host, each with a message from getMessage, mapped to
 * log levels by SftpAlterationListener.
 */
package com.callevex.javafilesync.bean;

public enum UploadStatus {
    UPLOAD_SUCCESS("上传成功"),
    FILE_EXIST("文件已存在"),
    NOT_PERMISSION("权限不足"),
    UPLOAD_FAILED("上传失败"),
    NETWORK_ERROR("网络错误");
    private final String message;

    UploadStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
