/*
 * Stores and reads image records in the SQLite table image_table through the sqliteHelper
 * inherited from BaseSqliteDaoImpl, mapping each row to and from a MyCollectionImage. Callers get
 * the shared instance from getInstance, then insert, update or delete rows keyed by imageId, or
 * query them by collection state, by imageVersion or in full. Every read method walks a Cursor,
 * copies the named columns into new model objects and closes the cursor before returning. Rows
 * with flag -1 are handled apart: deleteOldImg removes those it is given and
 * selectAllCollectionImg leaves them out.
 */
package com.welbefen.dy.doorbell.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbefen.dy.doorbell.dao.ImageTextDao;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;

import java.util.ArrayList;
import java.util.List;

public class ImageTextDaoImpl extends BaseSqliteDaoImpl implements ImageTextDao {
    private String TAG = "MyCollectionDaoImpl";
    /**
     * Shared instance; it stays null until the first getInstance call, after which the private
     * constructor and getInstance both point it at the same object.
     */
    private static ImageTextDaoImpl daoImpl;
    /**
     * Table name built into every SQL string and passed to each helper call in this class.
     */
    public static String TABLE_NAME = "image_table";

    private ImageTextDaoImpl(Context context) {
        super(TABLE_NAME, context);
        // Records this object as the shared instance as soon as it is constructed.
        this.daoImpl = this;
    }

    // 单例
    public static ImageTextDaoImpl getInstance(Context context) {
        // Created lazily on the first call; later calls return the same object and ignore the
        // context they pass.
        if (daoImpl == null) {
            daoImpl = new ImageTextDaoImpl(context);
        }
        return daoImpl;
    }

    @Override
    public long deleteImg(int imageId) {
        String where = "imageId= ?";
        String[] wherevalue = {Integer.toString(imageId)};
        // Targets every row whose imageId matches and returns whatever sqliteHelper.delete
        // reports.
        return sqliteHelper.delete(TABLE_NAME, where, wherevalue);
    }

    @Override
    public long insertImg(MyCollectionImage image) {
        // All eight model fields become column values; these column names must stay in step with
        // the names the select methods read back.
        ContentValues cv = new ContentValues();
        cv.put("content", image.getContent());
        cv.put("imagePath", image.getImagePath());
        cv.put("imageId", image.getImageId());
        cv.put("createDate", image.getCreateDate());
        cv.put("imageVersion", image.getImageVersion());
        cv.put("savePath", image.getSavePath());
        cv.put("isCollection", image.isCollection());
        cv.put("flag", image.getFlag());
        return sqliteHelper.add(TABLE_NAME, cv);
    }

    @Override
    public void update(MyCollectionImage collectionImage) {
        ContentValues cv = new ContentValues();
        cv.put("content", collectionImage.getContent());
        cv.put("imagePath", collectionImage.getImagePath());
        cv.put("imageId", collectionImage.getImageId());
        cv.put("createDate", collectionImage.getCreateDate());
        cv.put("imageVersion", collectionImage.getImageVersion());
        cv.put("savePath", collectionImage.getSavePath());
        cv.put("isCollection", collectionImage.isCollection());
        cv.put("flag", collectionImage.getFlag());
        // The imageId both rewrites its own column and selects the rows to update, so the id
        // itself never changes here; an id with no row makes the WHERE clause match nothing.
        String[] arg = {""+collectionImage.getImageId()};
        sqliteHelper.update(TABLE_NAME,cv,"imageId=?",arg);
    }

    /**
     * Calls deleteImg once for each image whose flag is -1 and counts those calls, e.g. flags 0,
     * -1, -1 give two deletes and a result of 2; the count does not depend on how many rows each
     * delete removed.
     */
    public long deleteOldImg(List<MyCollectionImage> imgList) {
        long num = 0;
        for(MyCollectionImage img:imgList){
            if(img.getFlag() == -1){
                deleteImg(img.getImageId());
                num++;
            }
        }
        return num;
    }

    @Override
    public long deleteImgList(List<MyCollectionImage> imgList) {
        // Deletes every row whose isCollection is 0, with no bound arguments, and returns the
        // helper's delete result.
        String where = " isCollection=0";
        String[] wherevalue = null;
        return sqliteHelper.delete(TABLE_NAME, where, wherevalue);
    }

    @Override
    public List<MyCollectionImage> selectAllCollectionImg() {
        List<MyCollectionImage> img_list = new ArrayList<MyCollectionImage>();
        // Only collected rows (isCollection 1) whose flag is not -1 come back, so rows marked -1
        // stay hidden here.
        String sql_str = "select * from " + TABLE_NAME + " where isCollection=1 and flag != -1";
        Cursor cursor = sqliteHelper.query(sql_str, null);
        // A null cursor yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyCollectionImage img = new MyCollectionImage();
                img.setImageId(cursor.getInt(cursor.getColumnIndex("imageId")));
                img.setContent(cursor.getString(cursor.getColumnIndex("content")));
                // The flag is set to 0 rather than read from the row; because the query already
                // excluded -1, every result here carries flag 0.
                img.setFlag(0);
                img.setCollection(cursor.getInt(cursor.getColumnIndex("isCollection")));
                img.setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
                img.setImageVersion(cursor.getString(cursor.getColumnIndex("imageVersion")));
                img.setSavePath(cursor.getString(cursor.getColumnIndex("savePath")));
                img.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                img_list.add(img);
            }
            cursor.close();
        }
        return img_list;
    }

    @Override
    public MyCollectionImage selectImgById(int imageId){
        String sql_str = "select * from " + TABLE_NAME + " where imageId=?";
        String[] args = {imageId+""};
        Cursor cursor = sqliteHelper.query(sql_str, args);
        // The object exists before the query runs, so an unmatched imageId still returns a
        // non-null MyCollectionImage holding whatever its no-argument constructor sets; absence
        // cannot be detected by a null check.
        MyCollectionImage img = new MyCollectionImage();
        if (cursor != null) {
            // If several rows shared the id, each pass overwrites the same object, so the last row
            // read wins.
            while (cursor.moveToNext()) {
                img.setImageId(cursor.getInt(cursor.getColumnIndex("imageId")));
                img.setContent(cursor.getString(cursor.getColumnIndex("content")));
                // Unlike the list queries, this one copies the stored flag.
                img.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
                img.setCollection(cursor.getInt(cursor.getColumnIndex("isCollection")));
                img.setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
                img.setImageVersion(cursor.getString(cursor.getColumnIndex("imageVersion")));
                img.setSavePath(cursor.getString(cursor.getColumnIndex("savePath")));
                img.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
            }
            cursor.close();
        }
        return img;
    }

    @Override
    public List<MyCollectionImage> selectAll() {
        List<MyCollectionImage> img_list = new ArrayList<MyCollectionImage>();
        // Every row is returned regardless of collection state or flag, with flag again reported
        // as 0.
        String sql_str = "select * from " + TABLE_NAME ;
        Cursor cursor = sqliteHelper.query(sql_str, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyCollectionImage img = new MyCollectionImage();
                img.setImageId(cursor.getInt(cursor.getColumnIndex("imageId")));
                img.setContent(cursor.getString(cursor.getColumnIndex("content")));
                img.setFlag(0);
                img.setCollection(cursor.getInt(cursor.getColumnIndex("isCollection")));
                img.setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
                img.setImageVersion(cursor.getString(cursor.getColumnIndex("imageVersion")));
                img.setSavePath(cursor.getString(cursor.getColumnIndex("savePath")));
                img.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                img_list.add(img);
            }
            cursor.close();
        }
        return img_list;
    }



    @Override
    public List<MyCollectionImage> selectAllByImagVersion(String ImageVersion) {
        List<MyCollectionImage> img_list = new ArrayList<>();
        String sql_str = "select * from " + TABLE_NAME + " where imageVersion=?" ;
        String [] args = {ImageVersion};
        Cursor cursor = sqliteHelper.query(sql_str, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyCollectionImage img = new MyCollectionImage();
                img.setImageId(cursor.getInt(cursor.getColumnIndex("imageId")));
                img.setContent(cursor.getString(cursor.getColumnIndex("content")));
                img.setFlag(0);
                img.setCollection(cursor.getInt(cursor.getColumnIndex("isCollection")));
                img.setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
                img.setImageVersion(cursor.getString(cursor.getColumnIndex("imageVersion")));
                img.setSavePath(cursor.getString(cursor.getColumnIndex("savePath")));
                img.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                img_list.add(img);
            }
            cursor.close();
        }
        return img_list;
    }

    @Override
    public List<MyCollectionImage> selectListByImagVersion(String ImageVersion) {
        List<MyCollectionImage> img_list = new ArrayList<MyCollectionImage>();
        // The <> comparison returns rows of every other version, the complement of
        // selectAllByImagVersion; rows whose imageVersion is NULL appear in neither, since SQL
        // comparisons with NULL are never true.
        String sql_str = "select * from " + TABLE_NAME + " where imageVersion <> ?";
        String [] args = {ImageVersion};
        Cursor cursor = sqliteHelper.query(sql_str, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyCollectionImage img = new MyCollectionImage();
                img.setImageId(cursor.getInt(cursor.getColumnIndex("imageId")));
                img.setContent(cursor.getString(cursor.getColumnIndex("content")));
                img.setFlag(0);
                img.setCollection(cursor.getInt(cursor.getColumnIndex("isCollection")));
                img.setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
                img.setImageVersion(cursor.getString(cursor.getColumnIndex("imageVersion")));
                img.setSavePath(cursor.getString(cursor.getColumnIndex("savePath")));
                img.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                img_list.add(img);
            }
            cursor.close();
        }
        return img_list;
    }

    @Override
    public boolean isExistence(int imageId) {
        // Only imageId is fetched because just existence matters; moveToNext is true exactly when
        // at least one row matched, and a null cursor counts as absent.
        String sql_str = "select imageId from " + TABLE_NAME + " where imageId=?";
        String[] arg = {""+imageId};
        Cursor cursor = sqliteHelper.query(sql_str,arg);
        boolean re = false;
        if(cursor!= null){
            re = cursor.moveToNext();
            cursor.close();
        }
        return re;
    }
}
