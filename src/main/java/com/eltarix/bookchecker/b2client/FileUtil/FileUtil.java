/*
 * Static helpers for plain text files on local storage and for making the Android media scanner
 * index new folders and files. createFolder makes a folder, drops a short-lived placeholder file,
 * rescans the folder through the shared ContextUtil.CONTEXT, then deletes the placeholder.
 * fileRead, fileAppend and clearFile work on one named file. getLastinfo builds on fileRead.
 */
package com.eltarix.bookchecker.b2client.FileUtil;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * When true, createFolder logs a failed mkdir and clearFile prints the stack trace of a failed
     * re-create.
     */
    private static final boolean D = true;

    /**
     * Makes only the last path level, since mkdir does not create missing parents. A failed mkdir
     * is only logged, and the rest still runs. The placeholder name is joined to folderName with
     * no separator added, so the file lands inside the folder only when folderName ends with one.
     */
    public static void createFolder(String folderName) {
        File folder = new File(folderName);
        if (!folder.exists()) {
               boolean result =  folder.mkdir();
            if (!result) {
                if (D) {
                    Log.d(TAG, "***** mkdir() filed ******");
                }
            }
        }

        // making dumy file
        final File file = new File(folderName + "dumy.x");
        // The placeholder gives the rescan at least one file to report for an otherwise empty
        // folder. An existing file of that name is reused and then deleted as well.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // rescan folder
        rescanFolder(ContextUtil.CONTEXT, folder.getAbsolutePath());

        // delete dumy file
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns every line without its terminator, in file order. Any failure, such as a missing
     * file, is printed and yields the lines read so far, often an empty list, but never null.
     */
    public static ArrayList<String> fileRead(String fileName) {
        File file = new File(fileName);

        String str;
        ArrayList<String> lines = new ArrayList<>();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader br = new BufferedReader(fileReader);

            while ((str = br.readLine()) != null) {
                // Every line is also echoed to standard output.
                System.out.println("str : " + str);
                lines.add(str);
            }

            br.close();
            fileReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Opens in append mode, so existing content is kept and a missing file is created. Adds the
     * text followed by the platform line separator.
     */
    public static void fileAppend(String filename, String text) {
        File file = new File(filename);

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.append(text);
            bufferedWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //ファイルストリームを閉じる。
        try {
            if (bufferedWriter != null) {
                // Closing the buffered writer flushes the appended text through to the file.
                bufferedWriter.close();
            }
            if (fileWriter != null) {
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * file clear
     */
    public static void clearFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) return;

        File file = new File(fileName);

        // A missing file is left missing. Only an existing file is deleted and recreated empty, so
        // its length ends at zero bytes.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                if (D) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes the folder's regular files to the media scanner with null MIME types and no callback,
     * then walks each subdirectory the same way, depth first.
     */
    public static void rescanFolder(Context context, String folder) {
        // MediaStore scan
        File[] files = (new File(folder)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        // null when the folder is missing or can't be listed
        if (files == null) return;

        String array[] = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            array[i] = files[i].getAbsolutePath();
        }

        MediaScannerConnection.scanFile(context, array, null, null);

        // recursive call for sub directories
        File[] directories = (new File(folder)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        for (int i = 0; i < directories.length; i++) {
            rescanFolder(context, directories[i].getAbsolutePath());
        }
    }

    // get first line, null when the file has none
    public static String getLastinfo(String fileName) {
        String result = null;

        // Reads the whole file through fileRead, so a missing or unreadable file also gives null.
        ArrayList<String> lines = fileRead(fileName);
        if (!lines.isEmpty()) result = lines.get(0);

        return result;
    }
}
