/*
 * Declares storage for saved image records: listing them all or by version string, lookup and
 * existence check by id, insert, update, and deletion one at a time or as a list.
 */
package com.welbefen.dy.doorbell.dao;

import com.welbefen.dy.doorbell.modle.MyCollectionImage;

import java.util.List;

public interface ImageTextDao {
	public List<MyCollectionImage> selectAll();

	public List<MyCollectionImage> selectAllCollectionImg();

	public long insertImg(MyCollectionImage collectionImage);

	public long deleteImg(int id);

	public long deleteImgList(List<MyCollectionImage> list);

	public boolean isExistence(int id);

	public List<MyCollectionImage> selectAllByImagVersion(String version);

	public List<MyCollectionImage> selectListByImagVersion(String version);

	public MyCollectionImage selectImgById(int id);

	public void update(MyCollectionImage collectionImage);

}
