/*
 * Static helpers wrap java.io.File for the whole-file text reads and writes, directory creation,
 * deletion and existence checks that the licensing class relies on. Read and write errors are
 * printed rather than thrown.
 */
package com.evrovik.scorpion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FileHelper {

  /**
   * Returns null when the path does not exist; otherwise it returns the lines joined with their
   * separators dropped, or whatever was read before an exception.
   */
  public static String read(String path) {
    File f = new File(path);
    if(f.exists()) {
      StringBuffer b = new StringBuffer();
      BufferedReader r = null;
      try {
        r = new BufferedReader(new FileReader(f));
        String text = null;
        while ((text = r.readLine()) != null) {
          b.append(text);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (r != null) {
            r.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return b.toString();
    }
    else {
      return null;
    }
  }

  public static void write(String str, String path) {
    File f = new File(path);
    // FileWriter truncates an existing file, so each call replaces the whole content.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
      writer.write(str);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean createDirs(String path) {
    File file = new File(path);

    if (!file.exists()) {
      if(!file.mkdirs())
        return false;
    }
    // Rechecking existence covers both a directory that was already there and one just created.
    return file.exists();
  }

  public static boolean removeFile(String path) {
    File file = new File(path);
    return file.delete();
  }

  public static boolean exists(String path) {
    File file = new File(path);
    return file.exists();
  }

}
