package com.callevex.javafilesync.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 摘要工具类
 */
public class MD5Util {

    /**
     * @param text 原文，按 UTF-8 编码
     * @return 小写十六进制的 MD5 摘要
     */
    public static String md5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
