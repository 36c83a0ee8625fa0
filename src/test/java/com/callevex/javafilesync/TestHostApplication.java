/*
 * Boots the starter the way a host application would, and lets each test pick the store type and
 * add its own properties.
 */
package com.callevex.javafilesync;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A host application as the README shows it: the starter is picked up by auto-configuration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestHostApplication {

    static ConfigurableApplicationContext start(String storeType, String... properties) {
        // The key and iv are 16 characters each, which is 16 UTF-8 bytes and so AES-128; the
        // caller's properties are added after these fixed ones.
        return new SpringApplicationBuilder(TestHostApplication.class)
                .properties("file.sync.store-type=" + storeType, "file.sync.server-id=test-server",
                        "file.sync.aes-key.key=0123456789abcdef", "file.sync.aes-key.iv=fedcba9876543210")
                .properties(properties)
                .run();
    }
}
