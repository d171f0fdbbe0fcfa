/*
 * Runs the extra-file update on each create: onCreate stores the server ID, gives ExtraFileData
 * every mirror URL and starts a thread. The thread fetches the list from the first mirror that
 * serves it and has ExtraFileData diff it. It then fetches the diff list's head from each mirror
 * in turn until dealDownFile returns NULL, and removes that entry. A file that no mirror passes
 * ends the loop, and the saved list and extra.json are still written, but only when some mirror
 * gave the list.
 */
package com.zalvidor.shentu;

import android.app.Activity;
import android.os.Bundle;

import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.ExtraFileData;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: points ExtraFileData at the server and mirrors of the settings, then updates that
 * server's extra resource files on a background thread.
 */
public class MainActivity extends Activity {
    private final ExtraFileData extraFileData = new ExtraFileData();
    /**
     * Package-visible so a test can join it and wait for the update to end.
     */
    Thread updateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalStatus.sServerID = getString(R.string.server_id);
        extraFileData.init();
        for (String url : getResources().getStringArray(R.array.extra_urls)) {
            extraFileData.addUrl(url);
        }
        // Android doesn't allow network I/O on the main thread, so the update runs here.
        updateThread = new Thread(this::updateExtraFiles);
        updateThread.start();
    }

    private void updateExtraFiles() {
        String writablePath = MainApplication.getInstance().getWritablePath();
        File listFile = new File(getCacheDir(), "filelist.txt");
        boolean hasList = false;
        // Stops at the first mirror whose list arrives; a 404 makes fetch throw, so when mirror 0
        // lacks the list, mirror 1 is asked.
        for (int i = 0; i < extraFileData.getUrlNum() && !hasList; ++i) {
            try {
                fetch(extraFileData.getFileDataUrl(i), listFile);
                hasList = true;
            } catch (IOException e) {
                Tools.printExceptionInfo(e);
            }
        }
        if (!hasList) {
            Tools.log("no mirror gives the extra file list");
            return;
        }

        extraFileData.calcDiffFileList(listFile);
        Tools.log("extra down size = " + extraFileData.calcDownSumSize());

        while (!extraFileData.isDiffListEmpty()) {
            File file = new File(writablePath + extraFileData.getDiffFilePath());
            // Starts as a failure, so a file that every mirror throws on still counts as failed.
            Constants.ErrorCode code = Constants.ErrorCode.EXTRA_NOT_EXIST;
            for (int i = 0; i < extraFileData.getUrlNum() && code != Constants.ErrorCode.NULL; ++i) {
                try {
                    long serverSize = fetch(extraFileData.getDiffFileUrl(i), file);
                    // dealDownFile checks in the order ExtraFileDataTest fixes: the file exists,
                    // the server length equals the list size and then the downloaded length, the
                    // md5 matches, and an archive unpacks.
                    code = extraFileData.dealDownFile(serverSize, extraFileData.getInfoFromDiffList().getSize(),
                            file.length(), extraFileData.getDiffFileMD5());
                } catch (IOException e) {
                    Tools.printExceptionInfo(e);
                }
            }
            if (code != Constants.ErrorCode.NULL) {
                Tools.log("extra file " + extraFileData.getDiffFilePath() + " failed, code = " + code);
                // Later diff entries stay unfetched and out of the saved list, so the next launch
                // asks for them again.
                break;
            }
            extraFileData.removeItemFromDiffList();
        }

        extraFileData.saveFullListFile(new File(writablePath + extraFileData.getPath()));
        extraFileData.saveExtraJsonFile();
    }

    /**
     * Writes the body of url to dest, making its folders, and returns the length that the server
     * gave.
     */
    private long fetch(String url, File dest) throws IOException {
        Tools.log("fetch " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            // The folders under writablePath may not exist yet, and Files.copy won't make them.
            dest.getParentFile().mkdirs();
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return conn.getContentLengthLong();
        } finally {
            conn.disconnect();
        }
    }
}
