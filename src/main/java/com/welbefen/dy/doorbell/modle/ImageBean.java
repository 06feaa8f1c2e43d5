package com.welbefen.dy.doorbell.modle;

/**
 * 图片类
 */

public class ImageBean {

	/**
	 * 图片存放路径
	 */
	public String imageUrl;
	/**
	 * 图片请求头
	 */
	public String imageId;

}
