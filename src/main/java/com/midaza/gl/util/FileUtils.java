package com.midaza.gl.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLockInterruptionException;

public class FileUtils {

  private FileUtils() {
  }

  /**
   * Reading a file from assets with filename.
   *
   * @param context  {@link Context}
   * @param filename the file's name
   * @return if not found it will throws {@link RuntimeException}, otherwise the content of the file
   * will be return in a string
   */
  public static String readAsset(Context context, String filename) {
    InputStream inputStream = null;
    try {
      inputStream = context.getResources().getAssets().open(filename);
    } catch (IOException e) {
      throw new RuntimeException(FileUtils.class.getName()
          + ".readFileFromAssets---->" + filename + " not found");
    }
    return readStream(inputStream);
  }

  /**
   * Reading a file by it's path .If the path is not found ,it will throws
   * {@link FileNotFoundException} and if it can't be read out {@link FileLockInterruptionException}
   *
   * @param path the path of the file
   * @return the content of the file
   * @throws FileNotFoundException        not found
   * @throws FileLockInterruptionException can't read the file
   */
  public static String readFile(String path) throws FileNotFoundException,
      FileLockInterruptionException {
    InputStream inputStream = null;
    File file = new File(path);
    if (!file.exists()) {
      throw new FileNotFoundException(FileUtils.class.getName()
          + ".readFileFromSDCard---->" + path + " not found");
    }
    if (!file.canRead()) {
      throw new FileLockInterruptionException();
    }
    inputStream = new FileInputStream(file);
    return readStream(inputStream);
  }

  /**
   * Each line ends in "\n", so "a\r\nb" returns "a\nb\n". Bytes are decoded with the platform
   * default charset. The stream is always closed. Null is returned only for a null stream.
   */
  private static String readStream(InputStream stream) {
    if (null == stream) return null;
    String res = null;
    StringBuilder sb = null;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      sb = new StringBuilder();
      while (null != (res = reader.readLine())) sb.append(res).append('\n');
    } catch (Exception ex) {
      // Keep whatever was read before the failure.
    } finally {
      IoUtils.close(stream);
    }

    return null == sb ? null : sb.toString();
  }

}
