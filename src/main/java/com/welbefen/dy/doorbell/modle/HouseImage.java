/*
 * Pairs one House with one MyCollectionImage through plain getters and setters; neither is set at
 * construction, so both start as null.
 */
package com.welbefen.dy.doorbell.modle;

/**
 * 为绑定房屋指定收藏图片实体类
 */
public class HouseImage {
	private House hous;
	private MyCollectionImage image;

	/**
	 * 获取hous
	 */
	public House getHous() {
		return hous;
	}

	/**
	 * 设置hous
	 * @param hous
	 */
	public void setHous(House hous) {
		this.hous = hous;
	}

	/**
	 * 获取image
	 */
	public MyCollectionImage getImage() {
		return image;
	}

	/**
	 * 设置image
	 * @param image
	 */
	public void setImage(MyCollectionImage image) {
		this.image = image;
	}

}
