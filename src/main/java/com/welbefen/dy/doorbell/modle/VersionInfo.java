package com.welbefen.dy.doorbell.modle;

/**
 * 版本检查结果
 */
public class VersionInfo {

	private int versionNum;
	private String apkVersionNum;
	private String fileUrl;

	public int getVersionNum() {
		return versionNum;
	}

	public String getApkVersionNum() {
		return apkVersionNum;
	}

	public String getFileUrl() {
		return fileUrl;
	}
}
