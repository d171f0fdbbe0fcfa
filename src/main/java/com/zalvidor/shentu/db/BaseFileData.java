/*
 * Holds the file-list logic that compares a local and a remote text list of files, keeps the
 * entries that need fetching in diffFileList, and carries the local entries in allList. Each list
 * line is path,size,md5,status. Lines with fewer than four fields or bad numbers are skipped, and
 * reading stops at the first empty line. A subclass fills diffFileList, and each finished head
 * entry is merged into allList by removeItemFromDiffList. saveFullListFile then writes allList out
 * in the same format and empties it.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class BaseFileData {
	/**
	 * Null until a subclass assigns it, and every reader here treats null like an empty list.
	 */
	protected ArrayList<FileDetailInfo> diffFileList = null;
	/**
	 * Entries from the local list plus merged downloads; this is what saveFullListFile writes.
	 */
	protected ArrayList<FileDetailInfo> allList = new ArrayList<FileDetailInfo>();
	protected String mPath = "";
	protected String mURL = "";
	protected ArrayList<String> urlList = new ArrayList<String>();

	public String getPath() {
		return mPath;
	}
	
	public void setURL(String url) {
		this.mURL = url;
	}
	
	public void addUrl(String url) {
		urlList.add(url);
	}
	
	public int getUrlNum() {
		return urlList.size();
	}
	
	public String getDiffFileMD5() {
		if (null == diffFileList || diffFileList.size() == 0)
			return "";
		
		return diffFileList.get(0).getMd5().trim();
	}
	
	public FileDetailInfo getInfoFromDiffList(int index) {
		if (null != diffFileList && diffFileList.size() > index)
			return diffFileList.get(index);
		
		return null;
	}
	
	/**
	 * Merges the head entry into allList by path, overwriting the md5, size and status of a match
	 * or appending it when there is none, then drops the entry from the diff list.
	 */
	public void removeItemFromDiffList() {
		if (null != diffFileList && diffFileList.size() > 0) {
			FileDetailInfo info =getInfoFromDiffList(0);
			if (null != info) {
				boolean isInAllList = false;
				for (int i = 0; i < allList.size(); ++i) {
					if (info.getPath().equals(allList.get(i).getPath())) {
						allList.get(i).setMd5(info.getMd5());
						allList.get(i).setSize(info.getSize());
						allList.get(i).setStatus(info.getStatus());
						isInAllList = true;
						break;
					}
				}
				
				if (!isInAllList) {
					allList.add(info);
				}				
			}
			diffFileList.remove(0);
		}
	}	

	public boolean isDiffListEmpty() {
		return (null == diffFileList || diffFileList.size() == 0);
	}

	public long calcDownSumSize() {
		long sumSize = 0;
		if (null != diffFileList) {
			Tools.log("diffFileList size = " + diffFileList.size());

			if (diffFileList.size() > 0) {
				for (int i = 0; i < diffFileList.size(); ++i) {
					if (null != diffFileList.get(i))
						sumSize += diffFileList.get(i).getSize();
				}
			}
		}
		return sumSize;
	}

	public FileDetailInfo getInfoFromDiffList() {
		if (null != diffFileList && diffFileList.size() > 0)
			return diffFileList.get(0);

		return null;
	}

	public void saveFullListFile(File destFile) {
		try (FileWriter fw = new FileWriter(destFile);
				BufferedWriter bw = new BufferedWriter(fw)) {
			for (int i = 0; i < allList.size(); ++i) {
				FileDetailInfo detail = allList.get(i);
				// Written with CRLF endings in the same four-field order that readFile parses.
				String str = detail.getPath() + "," + detail.getSize() + ","
						+ detail.getMd5() + "," + detail.getStatus() + "\r\n";
				bw.write(str);
				bw.flush();
			}
			bw.close();
			fw.close();

			// Cleared only after a successful write; if writing throws, allList keeps its entries.
			allList.clear();
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
	}

	public ArrayList<FileDetailInfo> readFile(File file) {
		ArrayList<FileDetailInfo> fileDetailInfoList = new ArrayList<FileDetailInfo>();
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line = "";
				// A blank line ends the read, so any entries after it are ignored.
				while ((line = br.readLine()) != null && !line.equals("")) {
					String[] strs = line.split(",");

					if (strs.length > 3) {
						try {
							FileDetailInfo fileDetailInfo = new FileDetailInfo();

							// Backslashes become slashes so paths written with either separator
							// compare equal.
							fileDetailInfo.setPath(strs[0].replace("\\", "/").trim());
							fileDetailInfo.setSize(Integer
									.parseInt(strs[1].trim()));
							fileDetailInfo.setMd5(strs[2].trim());
							fileDetailInfo.setOldMd5("");
							fileDetailInfo.setStatus(Integer.parseInt(strs[3]
									.trim()));
							fileDetailInfoList.add(fileDetailInfo);

						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

				br.close();
				return fileDetailInfoList;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return fileDetailInfoList;
	}

	public ArrayList<FileDetailInfo> getDiffFileList(File localFile,
			File remoteFile) {

		ArrayList<FileDetailInfo> newList = null;
		// Without a local list, every remote entry of nonzero size counts as new.
		if (!localFile.exists()) {
			if (remoteFile.exists()) {
				newList = getFileList(remoteFile);
			}
		} else {
			allList.clear();
			ArrayList<FileDetailInfo> localFileList = readFile(localFile);
			ArrayList<FileDetailInfo> serFileList = readFile(remoteFile);
			newList = serFileList;
			ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();

			for (int i = 0; i < serFileList.size(); ++i) {
				// Size-0 remote entries are dropped from the result rather than fetched.
				if (serFileList.get(i).getSize() == 0) {
					deList.add(serFileList.get(i));
				}
			}

			for (int i = 0; i < localFileList.size(); ++i) {

				FileDetailInfo clientFile = localFileList.get(i);
				for (int j = 0; j < serFileList.size(); j++) {
					FileDetailInfo serverFile = serFileList.get(j);

					if (!clientFile.getPath().equals(serverFile.getPath()))
						continue;

					// oldMd5 records the local version so later steps can tell a change from a
					// first install; remote entries with no local match keep the empty oldMd5 set
					// by readFile.
					serverFile.setOldMd5(clientFile.getMd5());
					if (clientFile.getMd5().trim()
							.equals(serverFile.getMd5().trim())) {
						deList.add(serverFile);
					}
					break;
				}

				// Local entries of nonzero size seed allList, including those about to change;
				// their values are replaced when the new version is merged.
				if (clientFile.getSize() != 0)
					allList.add(clientFile);
			}

			// deList holds the same objects taken from serFileList. Example: local a.png md5 X;
			// remote a.png md5 X and b.png md5 Y, size 10. The result is just b.png.
			newList.removeAll(deList);
			deList.clear();
			localFileList.clear();
		}

		return newList;
	}

	protected ArrayList<FileDetailInfo> getFileList(File remoteFile) {
		ArrayList<FileDetailInfo> newList = null;
		if (!remoteFile.exists()) {
		} else {
			newList = readFile(remoteFile);

			ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();
			for (int i = 0; i < newList.size(); i++) {
				if (newList.get(i).getSize() == 0) {
					deList.add(newList.get(i));
				}
			}

			newList.removeAll(deList);
			deList.clear();
		}

		return newList;
	}
}
