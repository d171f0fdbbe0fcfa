/*
 * Tests ExtraFileData and BaseFileData directly, with server ID "7" and files written under the
 * app's writable path. The tests fix the order of dealDownFile's checks and how a server list is
 * diffed against the saved one and merged back on save. They also fix which lines readFile keeps,
 * and that deleteFile logs every file under the server's folder.
 */
package com.zalvidor.shentu.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants.ErrorCode;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtraFileDataTest {
    /**
     * The md5 this test expects for the five bytes "hello" written below.
     */
    private static final String HELLO_MD5 = "5d41402abc4b2a76b9719d911017c592";
    private String writable;

    @Before
    public void setUp() {
        GlobalStatus.sServerID = "7";
        writable = MainApplication.getInstance().getWritablePath();
    }

    private static File write(String path, String content) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static String entries(List<FileDetailInfo> list) {
        List<String> entries = new ArrayList<>();
        for (FileDetailInfo info : list) {
            entries.add(info.getPath() + "," + info.getSize() + "," + info.getMd5() + "," + info.getOldMd5() + "," + info.getStatus());
        }
        return String.join(" ", entries);
    }

    @Test
    public void dealDownFileChecksInOrder() throws IOException {
        // An empty extra.json, as a failed save leaves it, counts as no known md5.
        write(writable + "/res/extra/extra.json", "");
        ExtraFileData data = new ExtraFileData();
        data.calcDiffFileList(write(writable + "/server.txt", "/f.txt,5," + HELLO_MD5 + ",0\r\n/bad.zip,5," + HELLO_MD5 + ",0\r\n"));
        // Nothing is written at the diff head's path yet.
        assertEquals(ErrorCode.EXTRA_NOT_EXIST, data.dealDownFile(5, 5, 5, HELLO_MD5));
        write(writable + data.getDiffFilePath(), "hello");
        // Server length 6 against list size 5; the existence check passed first.
        assertEquals(ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_LIST, data.dealDownFile(6, 5, 5, HELLO_MD5));
        // The sizes agree with the list, but only 4 bytes arrived.
        assertEquals(ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN, data.dealDownFile(5, 5, 4, HELLO_MD5));
        assertEquals(ErrorCode.EXTRA_MD5, data.dealDownFile(5, 5, 5, "0123456789abcdef0123456789abcdef"));
        assertEquals(ErrorCode.NULL, data.dealDownFile(5, 5, 5, HELLO_MD5));

        data.removeItemFromDiffList();
        File bad = write(writable + data.getDiffFilePath(), "hello");
        // The second entry, bad.zip, holds "hello", which is no archive, so unpacking fails and
        // the file stays.
        assertEquals(ErrorCode.UNZIP, data.dealDownFile(5, 5, 5, HELLO_MD5));
        assertTrue(bad.exists());
    }

    @Test
    public void diffListAndMergeIntoSavedList() throws IOException {
        write(writable + "/res/extra/7/filelist.txt", "/keep.txt,3,m1,0\r\n/change.txt,3,m2,0\r\n/gone.txt,0,m3,0\r\n");
        File server = write(writable + "/server.txt", "/keep.txt,3,m1,0\r\n/change.txt,4,m9,1\r\n/new.txt,2,m4,0\r\n"
                + "/zero.txt,0,m5,0\r\n/../../out.txt,1,m6,0\r\n");
        ExtraFileData data = new ExtraFileData();
        data.calcDiffFileList(server);
        // keep.txt is unchanged, zero.txt has size 0 and the "/../../" path is dropped; change.txt
        // carries the saved md5 m2 as oldMd5 and new.txt an empty one, both under "7".
        assertEquals("7/change.txt,4,m9,m2,1 7/new.txt,2,m4,,0", entries(data.diffFileList));

        data.removeItemFromDiffList();
        // Both diff entries now count as fetched.
        data.removeItemFromDiffList();
        File saved = new File(writable + data.getPath());
        data.saveFullListFile(saved);
        // gone.txt, which the server no longer lists, is dropped; the rest follow the server's
        // order and lines.
        assertEquals("/keep.txt,3,m1,0\r\n/change.txt,4,m9,1\r\n/new.txt,2,m4,0\r\n", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void readFileLineRules() throws IOException {
        File list = write(writable + "/list.txt", "\\ui\\a.png, 1 ,m1,0\r\nshort,1,m2\r\n/b,x,m3,0\r\n/c,2,m4,1\r\n\r\n/d,3,m5,0\r\n");
        // Backslashes become slashes and the size is trimmed; a three-column line and a
        // non-numeric size are skipped, and reading stops at the empty line, so /d is lost.
        assertEquals("/ui/a.png,1,m1,,0 /c,2,m4,,1", entries(new BaseFileData().readFile(list)));
    }

    @Test
    public void deleteFileLogsEachFileAndReturnsNull() throws IOException {
        File a = write(writable + "/res/extra/7/a.txt", "a");
        File b = write(writable + "/res/extra/7/sub/b.txt", "b");
        // deleteFile returns null and logs the absolute path of each file, including those in
        // sub-folders.
        assertNull(new ExtraFileData().deleteFile());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tools.TAG)) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains(a.getAbsolutePath()));
        assertTrue(logged.contains(b.getAbsolutePath()));
    }
}
