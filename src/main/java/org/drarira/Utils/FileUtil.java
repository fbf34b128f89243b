/*
 * File helpers based on the app's storage directories; getDataPath needs
 * DrariraApplication.context to be set before it is called.
 */
package org.drarira.Utils;

import org.drarira.warning.DrariraApplication;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {

    /** 应用的数据目录 (外部存储上的应用目录, 没有时为内部存储) */
    public static String getDataPath() {
        File dir = DrariraApplication.context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and in that case
        // the internal files directory is used.
        return (dir != null ? dir : DrariraApplication.context.getFilesDir()).getAbsolutePath();
    }

    public static void createFileDirectory(File dir) {
        if (!dir.exists()) {
            // Creates any missing parent directories too; the boolean result is ignored.
            dir.mkdirs();
        }
    }

    public static void createFileJpg(File file) {
        try {
            // An existing file is left as it is; a failure is only logged.
            file.createNewFile();
        } catch (IOException e) {
            MyLog.e("FileUtil", e.toString());
        }
    }

    /** 删除文件, 或目录及其中的一切 */
    public static void deleteFile(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion. Children go first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
