/*
 * Wraps java.io and java.nio file calls behind FilesBridge.isFilesEnabled for the SDK id. Each
 * method logs first, then either runs the real call or, when file access is disabled, fails in the
 * form the real call uses for a missing or unusable file. Stream constructors throw
 * FileNotFoundException, write throws IOException, boolean queries return false, length returns 0,
 * name and path return an empty String, and listings return an empty array. Callers therefore meet
 * a disabled SDK on error paths they already handle.
 */
package com.safedk.android.internal.partials;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class GarladorFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // Only this constructor routes the new stream through CreativeInfoManager.a and
            // returns what that call gives back; the append overload returns the stream as
            // created.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            return CreativeInfoManager.a("co.garlador", file.getPath(), fileOutputStream);
        } else {
            // Thrown before any file is opened, so nothing is created on disk.
            throw new FileNotFoundException();
        }
    }

    public static FileOutputStream fileOutputStreamCtor(File file, boolean append) throws FileNotFoundException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            return new FileOutputStream(file, append);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static void fileOutputStreamWrite(FileOutputStream fos, byte[] buffer, int byteOffset, int byteCount) throws IOException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[BII)V");
        // byteOffset and byteCount follow FileOutputStream.write's rules, so an out-of-range pair
        // throws IndexOutOfBoundsException from the real call, and only when enabled.
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            fos.write(buffer, byteOffset, byteCount);
        } else {
            throw new IOException();
        }
    }

    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static String fileGetPath(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        // When disabled, the caller gets a new empty String, not null.
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            return file.getPath();
        } else {
            return new String();
        }
    }

    /**
     * java.nio.file.Files exists only from API 26, so callers must check the SDK level before
     * calling this.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean filesDeleteIfExists(Path path) throws IOException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->filesDeleteIfExists(Ljava/nio/file/Path;)Z");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // deleteIfExists returns false when there was nothing to delete, the same value the
            // disabled branch gives.
            return Files.deleteIfExists(path);
        } else {
            return false;
        }
    }

    public static long fileLength(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileLength(Ljava/io/File;)J");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // File.length also returns 0 for a missing file, so a disabled check reads like an
            // absent file.
            return file.length();
        } else {
            return 0L;
        }
    }

    public static String fileGetName(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            return file.getName();
        } else {
            return new String();
        }
    }

    public static  boolean fileDelete(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // Disabled returns false, the same value File.delete gives on failure.
            return file.delete();
        } else {
            return false;
        }
    }

    public static boolean fileRenameTo(File file, File otherFile) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // Disabled returns false as for a failed rename, and the file stays where it is.
            return file.renameTo(otherFile);
        } else {
            return false;
        }
    }

    public static boolean fileMkdirs(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // mkdirs also returns false when the directory already exists, so false here does not
            // tell a disabled check apart from that case.
            return file.mkdirs();
        } else {
            return false;
        }
    }

    public static File[] fileListFiles(File file, FilenameFilter filter) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FilenameFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // File.listFiles returns null when the path is not a readable directory, while the
            // disabled branch returns an empty array, so callers can receive either.
            return file.listFiles(filter);
        } else {
            return new File[0];
        }
    }

    public static File[] fileListFiles(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // Same null-versus-empty split as the FilenameFilter overload.
            return file.listFiles();
        } else {
            return new File[0];
        }
    }

    public static File[] fileListFiles(File targetInstance, FileFilter filter) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FileFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            return targetInstance.listFiles(filter);
        } else {
            return new File[0];
        }
    }

    public static boolean fileExists(File file) {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("co.garlador")) {
            // False when disabled, so callers treat the file as absent.
            return file.exists();
        } else {
            return false;
        }
    }
}
