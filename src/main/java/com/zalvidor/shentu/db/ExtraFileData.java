/*
 * Drives the per-server extra-resource update. It builds the download list from the local and
 * remote file lists under a server-id folder, checks and stores each downloaded file, and unpacks
 * archives in place. extra.json holds an md5list map from a content md5 to the set of paths that
 * hold that content. calcDiffFileList loads this map and skips any download whose md5 is already
 * present, copying or unpacking the local version instead; dealDownFile updates the map after each
 * verified file. Unpacked archives are also kept in a cache folder named by md5. The expected call
 * order is calcDiffFileList, then dealDownFile and removeItemFromDiffList per head entry, then
 * saveExtraJsonFile and saveFullListFile.
 */
package com.zalvidor.shentu.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ExtraFileData extends BaseFileData {
    /**
     * Maps a top key to md5 to a set of paths; only the md5list key is used. saveExtraJsonFile
     * empties it, so it must be read again before later updates.
     */
    private Map<String, Map<String, HashSet<String>>> extraMap = new HashMap<>();
    public ExtraFileData() {
        // Built from the server id at construction; init rebuilds it after that id changes.
        mPath = "/res/extra/" + GlobalStatus.sServerID + "/filelist.txt";
    }

    public void init(){
        mPath = "/res/extra/" + GlobalStatus.sServerID + "/filelist.txt";
    }
    public String getDiffFilePath() {
        // Diff paths already start with the server id added in calcDiffFileList, so this path is
        // relative to the writable root.
        return null == diffFileList || diffFileList.size() == 0 ? "" : "/res/extra/" + diffFileList.get(0).getPath();
    }

    public String getFileDataUrl() {
        return mURL + GlobalStatus.sServerID + "/filelist.txt";
    }

    public String getFileDataUrl(int index) {
        // An index past the mirror list gives an empty string instead of throwing, so callers can
        // step through mirrors up to getUrlNum.
        return index < urlList.size() ? urlList.get(index) + GlobalStatus.sServerID + "/filelist.txt" : "";
    }

    public String getDiffFileUrl() {
        return null == diffFileList || diffFileList.size() == 0 ? "" : mURL
                + diffFileList.get(0).getPath();
    }

    public String getDiffFileUrl(int index) {
        // Empty when there is nothing to fetch or the mirror index is out of range; otherwise the
        // mirror base joined to the head entry's path.
        return null == diffFileList || diffFileList.size() == 0 ? "" : index < urlList.size() ? urlList.get(index)
                + diffFileList.get(0).getPath() : "";
    }

    public String deleteFile() {
        String filePath = MainApplication.getInstance().getWritablePath() + "/res/extra/" + GlobalStatus.sServerID;
        ArrayList<String> list = FileUtil.getDirSubFileAbsolutPath(filePath);
        for(int i = 0;i < list.size();++i) {
            Tools.log(list.get(i));
        }
        return null;
    }

    public void calcDiffFileList(File serverFile) {
        if (null != diffFileList)
            diffFileList.clear();

        File localFile = new File(MainApplication.getInstance().getWritablePath() + mPath);
        // With a local list, remote entries are compared to it by md5. Without one, every remote
        // entry of nonzero size is taken.
        if (localFile.exists()) {
            this.diffFileList = getDiffFileList(localFile, serverFile);
        } else {
            this.diffFileList = getFileList(serverFile);
        }

        for (int i = 0; i < diffFileList.size(); ++i) {
            // The server id goes before each path so it becomes relative to /res/extra; with id
            // 12, a list path /a.zip becomes 12/a.zip.
            diffFileList.get(i).setPath(GlobalStatus.sServerID + diffFileList.get(i).getPath());
        }

        Iterator<FileDetailInfo> it = diffFileList.iterator();
        while (it.hasNext()) {
            FileDetailInfo fd = it.next();
            // Entries whose resolved path does not land strictly inside /res/extra, such as ones
            // climbing out with .. segments, are removed from the download list.
            if (!isInsideExtraDir(fd.getPath())) {
                Tools.log("skip file = " + fd.getPath());
                it.remove();
            }
        }

        // extra.json is read only after filtering, so findSameVersion works on the final list and
        // can replace downloads with local copies.
        readExtraJsonFile();
        findSameVersion();
    }

    /**
     * allList holds paths as the lists give them, so the server id that calcDiffFileList put before
     * the head entry's path is taken off before the merge.
     */
    @Override
    public void removeItemFromDiffList() {
        FileDetailInfo fd = getInfoFromDiffList();
        if (null != fd) {
            fd.setPath(fd.getPath().substring(GlobalStatus.sServerID.length()));
        }
        super.removeItemFromDiffList();
    }

    private boolean isInsideExtraDir(String relativePath) {
        try {
            File base = new File(MainApplication.getInstance().getWritablePath() + "/res/extra").getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            // The added separator makes a sibling such as extra2 fail the prefix test, and base
            // itself is not accepted.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The checks run in order: existence, server size against list size, server size against
     * downloaded size, then md5. The first failure decides the code, and NULL means every check
     * passed.
     */
    private Constants.ErrorCode checkFile(String path, String fileName, long serverSize, long fileSizeInFileListText, long downSize, String downMd5) {
        Constants.ErrorCode code;

        File clientFile = new File(path);
        if (!clientFile.exists()) {
            code = Constants.ErrorCode.EXTRA_NOT_EXIST;
        } else {
            String clientMD5 = MD5Util.getFileMD5(clientFile);
            if (serverSize != fileSizeInFileListText) {
                Tools.log(fileName + " size server = " + serverSize + "  filelist = " + fileSizeInFileListText);
                code = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_LIST;
            } else if (serverSize != downSize) {
                Tools.log(fileName + " size server = " + serverSize + "  server = " + downSize);
                code = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN;
            } else if (!clientMD5.equals(downMd5)) {
                Tools.log(fileName + " md5 client = " + clientMD5 + "  down = " + downMd5);
                code = Constants.ErrorCode.EXTRA_MD5;
            } else {
                code = Constants.ErrorCode.NULL;
            }
        }

        return code;
    }

    /**
     * Verifies the file just downloaded for the head diff entry, caches and unpacks it when it is
     * an archive that needs unpacking, and updates the md5 bookkeeping only on full success.
     * Removing the entry is left to removeItemFromDiffList.
     */
    public Constants.ErrorCode dealDownFile(long serverSize, long fileSizeInFileListText, long downSize, String downMd5) {
        FileDetailInfo fd = getInfoFromDiffList();
        String curDownPath = getDiffFilePath();
        String fileName = FileUtil.getFileNameWithSuffix(curDownPath);
        String savePath = MainApplication.getInstance().getWritablePath() + curDownPath;
        Tools.log("save path = " + savePath);

        Constants.ErrorCode errorCode  = checkFile(savePath, fileName, serverSize, fileSizeInFileListText, downSize, downMd5);
        if (errorCode == Constants.ErrorCode.NULL) {
            // The cache copy is made before unpacking, because a successful unpack deletes the
            // downloaded archive and reuse later reads the cached copy.
            saveFileToCache(fd, savePath);
            String suffix = FileUtil.getFileSuffix(curDownPath);
            if (!suffix.equals("zip")) {
                errorCode = Constants.ErrorCode.NULL;
            } else if (!UnzipUtil.isNeedUnzip(fileName)){
                errorCode = Constants.ErrorCode.NULL;
            } else {
                String outputDirectory = FileUtil.getLastFileDir(savePath);
                // The name of the folder holding the archive decides whether unZip creates a
                // directory.
                String lastFileName = FileUtil.getLastFileDirName(outputDirectory);
                boolean isCreateDir = UnzipUtil.isCreateDir(lastFileName);
                boolean unzipSuccess = UnzipUtil.unZip(savePath, outputDirectory, isCreateDir);
                if (unzipSuccess) {
                    FileUtil.deleteFile(savePath);
                    errorCode = Constants.ErrorCode.NULL;
                } else {
                    errorCode = Constants.ErrorCode.UNZIP;
                }
            }
        }
        if (errorCode == Constants.ErrorCode.NULL) {
            // Reached only on full success, so a failed check or unpack leaves the old cache
            // folder and the extra.json entries as they were.
            deleteOldMd5CacheFile(fd);
            updateExtraJson(fd);
        }
        return errorCode;
    }

    private String getExtraJsonFilePath() {
        return MainApplication.getInstance().getWritablePath() + "/res/extra/extra.json";
    }

    private void readExtraJsonFile(){
        try {
            String path = getExtraJsonFilePath();
            File f = new File(path);
            if (f.exists()) {
                FileInputStream in = new FileInputStream(f);
                StringBuilder sb = new StringBuilder();

                // Lines are joined without newlines before parsing. If an exception occurs, or the
                // file is empty, extraMap keeps its previous contents.
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                in.close();

                Gson gs = new Gson();
                Type type = new TypeToken<Map<String, Map<String, HashSet<String>>>>() {}.getType();
                Map<String, Map<String, HashSet<String>>> map = gs.fromJson(sb.toString(), type);
                if (null != map)
                    extraMap = map;
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public void saveExtraJsonFile() {
        Gson gson = new Gson();
        // Serialized first and then cleared, so the in-memory map is emptied even if the write
        // below fails.
        String extraContent = gson.toJson(extraMap);
        extraMap.clear();
        String path = getExtraJsonFilePath();
        try {
            File file = new File(path);
            if (!file.exists()){
                FileUtil.createFile(path);
            }
            try (FileWriter fw = new FileWriter(file);
                 BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(extraContent);
                bw.flush();
                bw.close();
                fw.close();
            }

        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    private void updateExtraJson(FileDetailInfo fd) {
        if (extraMap.isEmpty()) {
            extraMap.put("md5list", new HashMap<String, HashSet<String>>());
        }

        Map<String, HashSet<String>> md5Map = extraMap.get("md5list");
        if (md5Map == null) {
            md5Map = new HashMap<String, HashSet<String>>();
        }

        // The path is added under the new md5 and then taken out of the old md5's set, and that
        // md5 is dropped once its set is empty. Example: a.zip moving from md5 A to B turns
        // {A:[a.zip]} into {B:[a.zip]}.
        if (md5Map.containsKey(fd.getMd5())) {
            HashSet<String> list = md5Map.get(fd.getMd5());
            if (list != null) {
                list.add(fd.getPath());
            }
        } else {
            HashSet<String> list = new HashSet<>();
            list.add(fd.getPath());
            md5Map.put(fd.getMd5(), list);
        }

        if (md5Map.containsKey(fd.getOldMd5())) {
            HashSet<String> list = md5Map.get(fd.getOldMd5());
            if (list != null) {
                list.remove(fd.getPath());
                if (list.size() == 0)
                    md5Map.remove(fd.getOldMd5());
            }
        }
    }

    // Files whose md5 is already known locally are copied instead of downloaded
    private void findSameVersion() {
        try {
            Map<String, HashSet<String>> md5Map = extraMap.get("md5list");
            if (null != md5Map) {
                ArrayList<FileDetailInfo> waitToDeleteList = new ArrayList<FileDetailInfo>();
                // For each pending entry, paths that already hold the same md5 are tried in set
                // order until one copy or unpack succeeds; that entry then counts as installed.
                for (int i = 0; i < diffFileList.size(); ++i) {
                    FileDetailInfo fd = diffFileList.get(i);
                    if (md5Map.containsKey(fd.getMd5())) {
                        HashSet<String> list = md5Map.get(fd.getMd5());
                        if (null != list && list.size() > 0) {
                            Iterator<String> it = list.iterator();
                            while (it.hasNext()) {
                                String path = it.next();
                                boolean copied = copyOrUnzipFileFromSameVersionDir(fd,
                                        MainApplication.getInstance().getWritablePath() + "/res/extra/" + path);
                                Tools.log("new file but not need download, only need copy");
                                if (copied) {
                                    // This adds fd's path to the very set being iterated, which is
                                    // why the loop breaks at once instead of calling next again.
                                    updateExtraJson(fd);
                                    waitToDeleteList.add(fd);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Entries are removed after the loop so the indexed walk over diffFileList stays
                // in step.
                diffFileList.removeAll(waitToDeleteList);
                waitToDeleteList.clear();
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    private void saveFileToCache(FileDetailInfo fd, String sourceFilePath) {
        String fileName = FileUtil.getFileNameWithSuffix(fd.getPath());
        // Only archives that need unpacking are cached, in a folder named by their md5, which
        // copyOrUnzipFileFromSameVersionDir later reads.
        if (UnzipUtil.isNeedUnzip(fileName)) {
            String destFilePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fd.getMd5()
                    + "/" + fileName;
            Tools.log("copy file from " + sourceFilePath + " to " + destFilePath);
            FileUtil.saveFile(sourceFilePath, destFilePath);
        }
    }

    private void deleteOldMd5CacheFile(FileDetailInfo fd) {
        String fileName = FileUtil.getFileNameWithSuffix(fd.getPath());
        Tools.log("delete file = " + fd.getPath() + " md5 = " + fd.getMd5() + " oldMd5 = " + fd.getOldMd5());
        // Nothing is removed when the md5 is unchanged or there was no earlier local version
        // (empty oldMd5); otherwise the whole folder for the old md5 is deleted.
        if (UnzipUtil.isNeedUnzip(fileName) && !fd.getMd5().equalsIgnoreCase(fd.getOldMd5())
                && !fd.getOldMd5().isEmpty()) {
            String deletePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fd.getOldMd5()
                    + "/";
            File file = new File(deletePath);
            if (file.exists()) {
                Tools.log("delete file = " + deletePath);
                FileUtil.deleteFile(file);
            }
        }
    }

    /**
     * For archives, sameVersionPath is not used; the source is the cached copy under the new md5.
     * Success needs the source file to exist and, for an archive, to unpack.
     */
    private boolean copyOrUnzipFileFromSameVersionDir(FileDetailInfo fd, String sameVersionPath) {
        boolean success = true;
        String fileName = FileUtil.getFileNameWithSuffix(fd.getPath());
        String destPath = MainApplication.getInstance().getWritablePath() + "/res/extra/" + fd.getPath();
        if (UnzipUtil.isNeedUnzip(fileName)) {
            String sourcePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fd.getMd5()
                    + "/" + fileName;
            File file = new File(sourcePath);
            if (file.exists()) {
                String outputDirectory = FileUtil.getLastFileDir(destPath);
                Tools.log("unzip file from " + sourcePath + " to " + outputDirectory);
                // Always asks unZip to create the directory, whereas dealDownFile decides from the
                // parent folder name.
                success = UnzipUtil.unZip(sourcePath, outputDirectory, true);
            } else {
                success = false;
            }
        } else {
            // Non-archive files are copied from the path that extra.json recorded for the same
            // md5.
            File file = new File(sameVersionPath);
            if (file.exists()) {
                Tools.log("copy file from " + sameVersionPath + " to " + destPath);
                FileUtil.saveFile(sameVersionPath, destPath);
            } else {
                success = false;
            }
        }
        return success;
    }
}
