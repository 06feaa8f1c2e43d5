/*
 * Keeps notices in the SQLite table notice_table through the inherited sqliteHelper, each row
 * identified by the pair of id and receiver. Callers get the shared instance from getInstance;
 * inserByList checks isExistence before each insert so stored notices are skipped, and
 * deleteByList repeats deleteById per notice. Reads turn rows back into Notice objects: one by
 * key, a page for a receiver, or only the count used for paging.
 */
package com.welbefen.dy.doorbell.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbefen.dy.doorbell.dao.NoticeDao;
import com.welbefen.dy.doorbell.modle.Notice;

import java.util.ArrayList;
import java.util.List;

public class NoticeDaoImpl extends BaseSqliteDaoImpl implements NoticeDao {
    private String TAG = "NoticeDaoImpl";
    private static NoticeDaoImpl daoImpl;
    public static String TABLE_NAME = "notice_table";

    /**
     * This public constructor hands its own table name to the base class and leaves daoImpl unset,
     * while the methods below still name TABLE_NAME directly in their SQL.
     */
    public NoticeDaoImpl(String table, Context context) {
        super(table, context);
    }

    private NoticeDaoImpl(Context context) {
        super(TABLE_NAME, context);
        this.daoImpl = this;
    }

    // 单例
    public static NoticeDaoImpl getInstance(Context context) {
        if (daoImpl == null) {
            daoImpl = new NoticeDaoImpl(context);
        }
        return daoImpl;
    }


    @Override
    public long deleteById(int Id, String receiver) {
        // Both id and receiver must match, so the same id stored for another receiver is left
        // alone.
        String where = "id = ? and receiver = ?";
        String[] wherevalue = {Integer.toString(Id), receiver};
        return sqliteHelper.delete(TABLE_NAME, where, wherevalue);
    }

    @Override
    public long deleteByList(List<Notice> list) {
        long num = 0;
        for (Notice notice : list) {
            // Sums the per-notice delete results, e.g. three notices of which one has no row give
            // 2 when each present notice occupies one row.
            num += deleteById(notice.getId(), notice.getReceiver());
        }
        return num;
    }

    @Override
    public long insert(Notice noticeInformation) {
        ContentValues cv = new ContentValues();
        cv.put("content", noticeInformation.getContent());
        cv.put("id", noticeInformation.getId());
        cv.put("createDate", noticeInformation.getCreateDate());
        cv.put("title", noticeInformation.getTitle());
        cv.put("communityName", noticeInformation.getCommunityName());
        // Every new row starts with isRead 2 whatever the Notice carries.
        cv.put("isRead", 2);
        cv.put("receiver", noticeInformation.getReceiver());
        return sqliteHelper.add(TABLE_NAME, cv);
    }

    @Override
    public List<Notice> inserByList(List<Notice> list) {
        List<Notice> data = new ArrayList<>();
        for (Notice notice : list) {
            // Each check runs after the previous insert, so a notice repeated in the list is
            // skipped once its first copy is stored; the result holds only newly inserted notices,
            // e.g. five notices with two already present return three.
            if (!isExistence(notice.getId(), notice.getReceiver())) {
                insert(notice);
                data.add(notice);
            }
        }

        return data;
    }

    @Override
    public Notice selectById(int id, String receiver) {
        String sql_str = "select * from " + TABLE_NAME + " where id=? and receiver = ?";
        Cursor cursor = sqliteHelper.query(sql_str, new String[]{id + "", receiver});
        // Stays null when no row matches or the cursor is null; with several matches only the
        // first row is read.
        Notice notice = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notice = new Notice();
                notice.setCommunityName(cursor.getString(cursor.getColumnIndex("communityName")));
                notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notice.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                notice.setId(cursor.getInt(cursor.getColumnIndex("id")));
                notice.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                notice.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
            }
            cursor.close();
        }
        return notice;
    }

    @Override
    public List<Notice> select(String receiver, int limitNum, int pageSize) {
        // SQLite's LIMIT offset,count form: limitNum rows are skipped and pageSize rows returned,
        // so 20 and 10 give rows 21 to 30; with no ORDER BY the query does not fix the row order.
        String sql_str = "select * from " + TABLE_NAME + " where  receiver=?  limit ?,?";
        Cursor cursor = sqliteHelper.query(sql_str, new String[]{receiver, limitNum + "", pageSize + ""});
        List<Notice> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Notice notice = new Notice();
                notice.setCommunityName(cursor.getString(cursor.getColumnIndex("communityName")));
                notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notice.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                notice.setId(cursor.getInt(cursor.getColumnIndex("id")));
                notice.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                notice.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
                list.add(notice);
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public int getCount(String receiver) {
        String sql_str = "select count(*) from " + TABLE_NAME + " where  receiver=?";
        Cursor cursor = sqliteHelper.query(sql_str, new String[]{receiver});
        int num = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // count(*) yields a single row read at column 0; num stays 0 only for a null or
                // empty cursor.
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    @Override
    public boolean isExistence(int id, String receiver) {
        boolean isExise = false;
        String sql_str = "select * from " + TABLE_NAME + " where id=? and receiver=?";
        Cursor cursor = sqliteHelper.query(sql_str, new String[]{id + "", receiver});
        if (cursor != null) {
            // moveToFirst is true exactly when at least one row matched; a null cursor counts as
            // absent.
            isExise = cursor.moveToFirst();
            cursor.close();
        }
        return isExise;
    }

}
