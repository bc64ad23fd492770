/*
 * Lazily created, synchronized singleton that writes and reads whole text files by path.
 */
package com.leaf.and.aleaf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DataManager {
    private static DataManager mManager;
    public static synchronized DataManager getInstance(){
        if (mManager == null){
            mManager = new DataManager();
        }
        return mManager;
    }

    /**
     * Overwrites the file with the string's bytes in the platform default charset. Failures are
     * printed and swallowed, so the caller cannot tell whether the write succeeded.
     */
    public void saveContent(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins lines with "\n" and drops the final line break, so "a\r\nb\n" reads back as "a\nb". An
     * empty file gives "", and any IOException, including a missing file, gives null.
     */
    public String readContent(String path) {
        StringBuilder content = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(path);
             InputStreamReader in = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(in)) {
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                if (i > 0) {
                    content.append("\n");
                }
                content.append(line);
                i += 1;
            }
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return content.toString();
    }
}
