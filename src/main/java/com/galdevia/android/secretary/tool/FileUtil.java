/*
 * Reads and writes whole files by full path: text in UTF-8, objects through Java serialization,
 * plus deleting the files in a folder. On a blank path or an I/O error, each method returns false,
 * an empty string or null instead of throwing, and prints the stack trace. The writers create
 * missing parent folders first, and every stream is closed in a finally block through close, which
 * swallows its own errors.
 */
package com.galdevia.android.secretary.tool;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写工具类，路径都是完整路径，文本使用UTF-8编码
 */
public class FileUtil {

    /**
     * 外部存储的根目录
     */
    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 把文本写入文件，覆盖原有内容
     *
     * @return 是否写入成功
     */
    public static boolean putData(String path, String content) {
        return write(path, content, false);
    }

    /**
     * 把文本追加到文件末尾，文件夹不存在时先创建
     *
     * @return 是否写入成功
     */
    public static boolean appendContent(String path, String content) {
        return write(path, content, true);
    }

    /**
     * 读取文件的全部文本
     *
     * @return 文件内容，文件不存在或读取失败时返回空字符串
     */
    public static String getData(String path) {
        if (TextUtils.isEmpty(path)) return "";
        File file = new File(path);
        // isFile is false for both a missing path and a directory, so either case returns an empty
        // string.
        if (!file.isFile()) return "";
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered in 4096-byte chunks and decoded once at the end, so a multi-byte
            // character split across two reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * 用Java序列化把对象写入文件
     *
     * @return 是否写入成功
     */
    public static boolean putObjectData(String path, Object object) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        makeParent(file);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeObject(object);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * 从文件读取序列化的对象
     *
     * @return 读取的对象，文件不存在或读取失败时返回null
     */
    public static Object getObjectData(String path) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 删除文件夹中符合过滤条件的文件
     *
     * @param dir    文件夹路径
     * @param filter 过滤条件，为null时删除全部文件
     */
    public static void delete(String dir, FilenameFilter filter) {
        if (TextUtils.isEmpty(dir)) return;
        File folder = new File(dir);
        // listFiles returns null when dir is missing or is not a directory, and a null filter
        // lists every entry.
        File[] files = folder.listFiles(filter);
        if (files == null) return;
        for (File f : files) {
            // Only plain files are removed; subfolders and their contents stay, and a failed
            // delete is ignored.
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    private static boolean write(String path, String content, boolean append) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        makeParent(file);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file, append));
            // Null content is written as an empty string, so putData(path, null) empties the file
            // and appendContent(path, null) leaves its content unchanged.
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            // Flushing here means a write error is caught below and returns false, rather than
            // surfacing only in close, whose errors are swallowed.
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    private static void makeParent(File file) {
        File parent = file.getParentFile();
        // mkdirs creates every missing level. Its result is not checked, so a folder that cannot
        // be made shows up as an IOException when the stream opens.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
