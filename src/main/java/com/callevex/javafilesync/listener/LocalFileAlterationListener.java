/*
 * Copies what a commons-io observer reports under sourceDir into destDir on this machine. Each
 * callback maps the changed path through getLocalRelateFile to the same relative place under
 * destDir, then creates, copies or deletes it there. Failures are caught and logged per event, not
 * thrown, so one failing file does not stop the observer's other callbacks. A changed file is
 * copied again in full, while a changed directory is only logged.
 */
package com.callevex.javafilesync.listener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors changes under sourceDir to destDir on this machine, keeping each relative path.
 */
public class LocalFileAlterationListener implements FileAlterationListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String sourceDir;
    private final String destDir;

    public LocalFileAlterationListener(String sourceDir, String destDir) {
        this.sourceDir = sourceDir;
        this.destDir = destDir;
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
        logger.debug("【{}】文件接收服务已启动： ", destDir);
    }

    @Override
    public void onDirectoryCreate(File directory) {
        File dest = getLocalRelateFile(directory);
        try {
            // forceMkdir also makes missing parents, and it succeeds if the directory already
            // exists.
            FileUtils.forceMkdir(dest);
            logger.debug("本地目录【{}】创建成功", dest);
        } catch (IOException e) {
            logger.error("本地目录【{}】创建失败，异常原因为：{}", dest, e.getLocalizedMessage());
        }
    }

    @Override
    public void onDirectoryChange(File directory) {
        logger.info("修改目录 " + directory.getAbsolutePath());
    }

    @Override
    public void onDirectoryDelete(File directory) {
        File dest = getLocalRelateFile(directory);
        try {
            // deleteDirectory removes the whole tree below dest as well.
            FileUtils.deleteDirectory(dest);
            logger.info("本地目录【{}】删除成功。", dest);
        } catch (IOException e) {
            logger.error("本地目录【{}】删除失败，异常原因为：{}", dest, e.getLocalizedMessage());
        }
    }

    @Override
    public void onFileCreate(File file) {
        File dest = getLocalRelateFile(file);
        try {
            // copyFile creates any missing parent directories of dest, so a file's copy does not
            // depend on its folder's create event having been handled first.
            FileUtils.copyFile(file, dest);
            logger.info("文件【{}】复制成功。", dest);
        } catch (IOException e) {
            logger.error("文件【{}】复制失败，异常原因为：{}", dest, e.getLocalizedMessage());
        }
    }

    /**
     * A change is handled as a full copy through the same path as creation.
     */
    @Override
    public void onFileChange(File file) {
        onFileCreate(file);
    }

    @Override
    public void onFileDelete(File file) {
        File dest = getLocalRelateFile(file);
        // deleteQuietly throws nothing, so a target that is already gone is no error.
        FileUtils.deleteQuietly(dest);
        logger.info("本地文件【{}】删除成功。", dest);
    }

    @Override
    public void onStop(FileAlterationObserver observer) {
        logger.debug("【{}】文件接收服务已关闭： ", destDir);
    }

    /**
     * 获取目标目录下的对应文件，与 SftpAlterationListener 的远程路径同样保留相对路径
     */
    private File getLocalRelateFile(File file) {
        // Example: sourceDir /data/src and file /data/src/sub/b.txt give sub/b.txt, which resolves
        // to /data/dst/sub/b.txt under destDir /data/dst. The file path is always absolute, and
        // Path.relativize throws when only one side is absolute, so sourceDir must be absolute.
        Path relativePath = Paths.get(sourceDir).relativize(Paths.get(file.getAbsolutePath()));
        return Paths.get(destDir).resolve(relativePath).toFile();
    }
}
