package com.callevex.javafilesync.entity;

/**
 * AES 密钥，由 file.sync.aes-key.key 与 file.sync.aes-key.iv 绑定。
 * key and iv are used as UTF-8 bytes, so 16 characters each give AES-128.
 */
public class AESKey {
    /**
     * 密钥
     */
    private String key;
    /**
     * 初始向量
     */
    private String iv;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}
