/*
 * Creates, reads, writes, copies, renames and deletes local files and directories, and copies
 * content out of Android assets. Deletion mostly goes through deleteFileSafely, which renames an
 * entry to a timestamp-named sibling and then deletes that sibling; deleteFile,
 * deleteFileDirectory, deletfDirectory and copyAssetsData all rely on it. Writers build parent
 * directories, clear any existing target, then stream bytes in. Readers either size one array from
 * available() and fill it in a loop, or read line by line. writeFromBuffer, readFiletoString and
 * copyFromAssets pass I/O errors on to the caller, while most other methods print them and return
 * a default.
 */
package com.api.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Only static helpers and a log tag, so calls share no state and can be made in any order.
 */
public class FileHelper {

    private static final String TAG = "FileHelper";

    /**
     * Joins with a literal "/" and does no checks, so "dir/" plus "a.txt" gives "dir//a.txt", and
     * a null path gives "null/a.txt".
     */
    public static String getFilePath(String path, String fileName) {
        return path + "/" + fileName;
    }

    /**
     * 新建文件
     */
    public static File creatFile(String path) throws IOException {
        // Removing an existing file first means the result is a fresh empty file. The
        // createNewFile result is ignored, and its IOException, for example when the parent
        // directory is missing, reaches the caller.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return file;
    }

    /**
     * 新建文件夹
     */
    public static File creatDirs(String path) {
        File file = new File(path);
        // mkdirs also creates missing parents. The same File is returned whether or not creation
        // worked, so callers must check it themselves.
        if (!file.exists() || file.isFile())
            file.mkdirs();
        return file;
    }

    /**
     * 判断文件/文件夹是否存在
     *
     * @param strFile 待判断的文件/文件夹
     * @return true: 是文件夹或文件存在, false: 其认为文件都不存在
     */
    public static boolean isFileExist(String strFile) {

        // Only checks existence, so it is true for directories as well as regular files.
        File f = new File(strFile);

        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除文件
     *
     * @return 文件是否存在
     */
    public static boolean deleteFile(String path) {
        // Reports whether the path existed beforehand, not whether deletion worked, because the
        // deleteFileSafely result is dropped.
        boolean isExist = false;
        File file = new File(path);
        if (file.exists()) {
            deleteFileSafely(file);
            isExist = true;
        }
        return isExist;
    }

    /**
     * Works depth-first, removing children before their parent, because a directory can only be
     * deleted once it is empty. A null listing is handled like an empty one. A path that does not
     * exist is neither a file nor a directory and is left alone.
     */
    public static void deleteFileDirectory(File file) {
        if (file.isFile()) {
            deleteFileSafely(file);
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                deleteFileSafely(file);
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                deleteFileDirectory(childFiles[i]);
            }
            deleteFileSafely(file);
        }
    }

    /**
     * Takes a path and acts only on an existing directory. A regular file or a missing path
     * returns false untouched.
     */
    public static boolean deletfDirectory(String path) {
        boolean isOk = false;
        File f = new File(path);
        if (f.exists() && f.isDirectory()) {
            // Returns true only when the directory itself was deleted.
            File[] childFiles = f.listFiles();
            if (childFiles != null) {
                for (int i = 0; i < childFiles.length; i++) {
                    deleteFileDirectory(childFiles[i]);
                }
            }
            isOk = deleteFileSafely(f);
        }
        return isOk;
    }

    public static File writeFromBuffer(String filename, byte[] buffer) throws IOException {
        OutputStream os = null;
        try {
            // The parent comes from the last '/', so "/data/x/a.bin" creates "/data/x". A name
            // without any '/' makes lastIndexOf return -1 and substring throw.
            creatDirs(filename.substring(0, filename.lastIndexOf('/')));
            // Any existing file is removed through the rename-then-delete path before creatFile
            // makes a new empty one.
            if (deleteFile(filename)) {
            }
            File file = creatFile(filename);
            os = new FileOutputStream(file);
            os.write(buffer);
            os.flush();
            return file;
        } catch (IOException e) {
            // Rethrown unchanged. The finally still closes the stream and only prints a failure to
            // close.
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readFiletoString(String filepath, String encoding) throws IOException {
        String filetxt = "";
        File file = null;
        if (isFileExist(filepath)) {
            byte[] fileData;
            try {
                file = new File(filepath);
                fileData = readData(file);
            } catch (IOException e) {
                e.printStackTrace();
                // Any read failure is replaced by a new FileNotFoundException, so the original
                // message is not passed on.
                throw new FileNotFoundException();
            }
            if (fileData != null) {
                try {
                    filetxt = new String(fileData, encoding);
                } catch (UnsupportedEncodingException e) {
                    // An unsupported encoding is rethrown to the caller.
                    e.printStackTrace();
                    throw e;
                }
            } else {
                throw new IOException("数据为空");
            }
        } else {
            throw new FileNotFoundException();
        }
        return filetxt;
    }

    /**
     * Sizes the array from available() on a new FileInputStream, then reads until the array is
     * full or read returns -1. For a 10-byte file, reads of 6 and then 4 bytes end with offset 10.
     * A null file gives null rather than an exception.
     */
    private static byte[] readData(File file) throws IOException {
        byte[] data = null;
        if (file != null) {
            int offset = 0;
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                data = new byte[is.available()];
                int len = 0;
                // Each read asks only for the space left. If the stream ends early, the remaining
                // bytes stay zero and are still decoded.
                while (offset < data.length && (len = is.read(data, offset, data.length - offset)) >= 0) {
                    offset += len;
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return data;
    }

    /**
     * Uses the same fill loop as readData, but on a stream the caller owns. The stream is not
     * closed here, the bytes are decoded as UTF-8, and an IOException makes the result null.
     */
    public static String readStringFromBuffer(InputStream is) {
        int offset = 0;
        String strResult = null;
        try {
            byte[] datas = new byte[is.available()];
            int len = 0;
            while (offset < datas.length && (len = is.read(datas, offset, datas.length - offset)) >= 0) {
                offset += len;
            }
            strResult = new String(datas, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();

        }
        return strResult;
    }

    //读取本地assets的文件--json
    public static String readAssetsJsonFile(Context ctx, String fileName) {
        String result = null;
        InputStream in = null;
        try {
            in = ctx.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;

            // readLine strips line terminators and nothing is added back, so an asset holding "{",
            // "\"a\":1" and "}" on three lines becomes "{\"a\":1}". An I/O error leaves the result
            // null.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 复制Assets下的数据到指定的目标地址下
     *
     * @param assetsName 待复制的assets下面的文件名
     * @param path       指定的目标保存的位置
     */
    public static void copyAssetsData(Context context, String assetsName, String path) {
        InputStream is = null;
        OutputStream os = null;
        try {
            // 创建父目录
            creatDirs(new File(path).getParent());
            // The parent directory is created first so FileOutputStream can create the file.
            File file = new File(path);
            is = context.getAssets().open(assetsName);
            // An existing destination is removed through deleteFileSafely before FileOutputStream
            // creates it again.
            if (file.exists()) {
                deleteFileSafely(file);
            }
            os = new FileOutputStream(file);
            int byteCount = 0;

            // Copies through a 1024-byte buffer allocated per call.
            byte[] buffer = new byte[1024];
            // The loop stops when read returns 0 or -1.
            while ((byteCount = is.read(buffer)) > 0) {
                os.write(buffer, 0, byteCount);
            }
            os.flush();
            // Both streams are closed here and again in finally. Under the Closeable contract,
            // closing an already-closed stream has no effect.
            is.close();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends "\n" after every line, so "a\nb" comes back as "a\nb\n". A missing file is only
     * logged and gives "".
     */
    public static String readFile(File f) {
        String result = "";
        InputStream instream = null;
        try {
            instream = new FileInputStream(f);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";

                while ((line = buffreader.readLine()) != null)
                    result += line + "\n";
                instream.close();
            }
        } catch (FileNotFoundException e) {
            Log.d("jdoe", "The File doesn't not exist.");
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O error throws away any partial text and returns "".
            result = "";
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 读取本地assets指定文件夹指定文件的内容
     *
     * @param path    读取assets文件夹中文件路径
     * @return 如果文件存在,返回文件的内容 ,否则返回""
     */
    public static String readAssetsData(Context context, String path) {
        // Unlike readAssetsJsonFile, this keeps line breaks, because the raw bytes are decoded
        // with the platform default charset. Any IOException leaves "".
        String result = "";
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            byte[] datas = new byte[is.available()];
            int len = 0, offset = 0;
            while (offset < datas.length && (len = is.read(datas, offset, datas.length - offset)) >= 0) {
                offset += len;
            }
            is.close();
            result = new String(datas);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 安全删除文件：先重命名为临时文件名，再删除
     */
    public static boolean deleteFileSafely(File target) {
        // The temporary name is the target's parent plus the current time in milliseconds. The
        // return value only reflects deleting that renamed entry. If renameTo fails, nothing
        // exists at the temporary path, false is returned and the target stays. Directories are
        // deleted only when empty, which is why deleteFileDirectory empties them first.
        boolean result = false;
        if (target != null) {
            File tmp = new File(target.getParent() + File.separator + System.currentTimeMillis());
            target.renameTo(tmp);
            result = tmp.delete();
        }
        return result;
    }

    /**
     * Only a regular file at dist is removed first; a directory there is kept. Neither the delete
     * nor the renameTo outcome is reported.
     */
    public static void renameFile(String src, String dist) {
        File source = new File(src);
        if (source.exists()) {
            File distFile = new File(dist);
            if (distFile.exists() && distFile.isFile()) {
                distFile.delete();
            }
            source.renameTo(distFile);
        }
    }

    /**
     * 复制文件夹
     *
     * @param pathFrom 原路径
     * @param pathTo   目标路径
     * @param filter   FileFilter对象进行文件过滤，如果过滤掉的文件就不会在目标路径下出现 如果需要同步所有文件，传递null参数
     */
    public static void copyDir(String pathFrom, String pathTo, FileFilter filter) {
        if (TextUtils.isEmpty(pathFrom) || TextUtils.isEmpty(pathTo)) {
            return;
        }
        File parentFile = new File(pathFrom);
        if (!parentFile.exists() || !parentFile.isDirectory()) {
            return;
        }
        File disParentFile = new File(pathTo);
        // The whole destination tree is wiped before copying, so pathTo ends up holding only what
        // passes the filter.
        deleteFileDirectory(disParentFile);
        disParentFile.mkdirs();

        File[] tmpFiles;
        // The same filter is passed down through recursion and applies at every level. A filter
        // that rejects a directory therefore also skips everything beneath it.
        if (filter == null) {
            tmpFiles = parentFile.listFiles();
        } else {
            tmpFiles = parentFile.listFiles(filter);
        }

        if (tmpFiles != null && tmpFiles.length > 0) {
            for (File child : tmpFiles) {
                if (child.isFile()) {
                    // Files keep their own names inside the destination directory.
                    copyFile(child.getAbsolutePath(), pathTo, child.getName());
                } else if (child.isDirectory()) {
                    // The recursive call wipes and recreates this subdirectory in the same way as
                    // the top level.
                    copyDir(child.getAbsolutePath(), pathTo + File.separator + child.getName(), filter);
                }
            }
        }
    }

    /**
     * 复制文件，并指定目标文件名（若目标文件名为空，则采用源文件名）
     */
    public static boolean copyFile(String from, String pathTo, String toName) {
        boolean result = false;
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(pathTo)) {
            return result;
        }
        File fileFrom = new File(from);
        if (!fileFrom.exists() || !fileFrom.isFile()) {
            return result;
        }
        // An empty or null toName falls back to the source name, so copyFile("/a/b.txt", "/c",
        // null) writes "/c/b.txt".
        if (TextUtils.isEmpty(toName)) {
            toName = fileFrom.getName();
        }

        File disParentFile = new File(pathTo);
        // mkdirs runs only when pathTo does not exist, and its result is not checked. A failure
        // shows up as a FileNotFoundException from FileOutputStream, which is printed, and the
        // method returns false.
        if (!disParentFile.exists() && !disParentFile.isDirectory()) {
            disParentFile.mkdirs();
        }

        File fileTo = new File(pathTo, toName);

        if (fileTo.exists() && fileTo.isFile()) {
            fileTo.delete();
        }
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fileFrom);
            fosto = new FileOutputStream(fileTo);
            byte bt[] = new byte[1024];
            int c;
            // Stops only when read returns -1, writing exactly c bytes from each read.
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            // Becomes true only after the whole copy finishes without an exception. A later
            // failure to close is printed but does not change it.
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fosto != null)
                    fosto.close();
                if (fosfrom != null)
                    fosfrom.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String createTmpDir(Context activity) {
        // Tries a fixed folder under the external storage root first. If that cannot be made, it
        // falls back to the app-specific external files directory with the same name, and throws
        // RuntimeException if both fail.
        String sampleDir = Environment.getExternalStorageDirectory().toString() + "/baiduTTS";
        if (!makeDir(sampleDir)) {
            sampleDir = activity.getExternalFilesDir("baiduTTS").getAbsolutePath();
            if (!makeDir(sampleDir)) {
                throw new RuntimeException("create model resources dir failed :" + sampleDir);
            }
        }
        return sampleDir;
    }

    /**
     * 检查文件是否存在, 且可读
     *
     * @param filename 完整路径
     */
    public static boolean fileCanRead(String filename) {
        File f = new File(filename);
        // canRead is false for a missing path, so one call covers both existence and read
        // permission.
        return f.canRead();
    }

    public static boolean makeDir(String dirPath) {
        File file = new File(dirPath);
        // True whenever something already exists at the path, even a regular file, because only a
        // missing path reaches mkdirs.
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    public static void copyFromAssets(AssetManager assets, String source, String dest, boolean isCover) throws IOException {
        InputStream is = null;
        File file = new File(dest);
        boolean exists = file.exists();
        // This reduces to isCover or no existing file. When it is false, nothing is opened and the
        // method returns quietly.
        if (isCover || (!isCover && !exists)) {
            FileOutputStream fos = null;
            try {
                is = assets.open(source);
                String path = dest;
                // No parent directories are created here, so a missing parent makes
                // FileOutputStream throw to the caller.
                fos = new FileOutputStream(path);
                byte[] buffer = new byte[1024];
                int size = 0;
                // Reads up to 1024 bytes at a time and stops at -1.
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

        }
    }
}
