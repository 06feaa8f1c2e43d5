package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 图文（收藏图片）：isCollection 1 已收藏；flag -1 为待删除；resourseId 为内置图片
 */
public class MyCollectionImage implements Serializable {

	private int imageId;
	private String content;
	private String imagePath;
	private String imageVersion;
	private String savePath;
	private int isCollection;
	private int flag;
	private String createDate;
	private float size;
	private int resourseId;

	public int getImageId() {
		return imageId;
	}

	public String getContent() {
		return content;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getImageVersion() {
		return imageVersion;
	}

	public String getSavePath() {
		return savePath;
	}

	public int isCollection() {
		return isCollection;
	}

	public int getFlag() {
		return flag;
	}

	public String getCreateDate() {
		return createDate;
	}

	public float getSize() {
		return size;
	}

	public int getResourseId() {
		return resourseId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageVersion(String imageVersion) {
		this.imageVersion = imageVersion;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setCollection(int isCollection) {
		this.isCollection = isCollection;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setResourseId(int resourseId) {
		this.resourseId = resourseId;
	}
}
