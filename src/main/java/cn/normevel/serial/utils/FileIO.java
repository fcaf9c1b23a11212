/*
 * Reads, writes and measures one file that must lie under the directory from Storage.getPath. The
 * constructor resolves and checks the path once, then write, read and info act on that file.
 */
package cn.normevel.serial.utils;

import cn.normevel.serial.bean.Result;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileIO {

    File file;

    public FileIO(String path) throws Exception {
        File file = new File(Storage.getPath(), path);
        // 路径须在存储目录内
        if (!file.getCanonicalPath().startsWith(new File(Storage.getPath()).getCanonicalPath() + File.separator)) throw new Exception("路径不在存储目录内");
        this.file = file;
    }

    public Result write(String content) throws Exception {
        this.file.getParentFile().mkdirs();
        if (!this.file.exists() && !this.file.createNewFile()) throw new Exception("文件创建失败");
        // FileOutputStream truncates the file, so write replaces the whole content rather than
        // appending, and the result carries the absolute path.
        FileOutputStream fos = new FileOutputStream(this.file);
        byte[] bytes = content.getBytes();
        fos.write(bytes);
        fos.flush();
        fos.close();
        return new Result(true, this.file.getAbsolutePath());
    }

    public Result read() throws Exception {
        if (!this.file.exists()) throw new Exception("文件不存在");
        FileInputStream fis = new FileInputStream(this.file);
        byte[] buffer = new byte[fis.available()];
        fis.read(buffer);
        fis.close();
        return new Result(true, new String(buffer, StandardCharsets.UTF_8));
    }

    public Result info() throws Exception {
        if (!this.file.exists()) throw new Exception("文件不存在");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("length", this.file.length());
        return new Result(true, jsonObject);
    }


}
