/*
 * Declares storage for notices keyed by id together with a language key: paged selection and
 * counting filtered by a house string, single and batch insert, existence checks and deletion.
 */
package com.welbefen.dy.doorbell.dao;

import com.welbefen.dy.doorbell.modle.Notice;

import java.util.List;

public interface NoticeDao {
	public long deleteByList(List<Notice> list_notice);
	public long deleteById(int house_id,String language_key);
	public long insert(Notice notice);
	public List<Notice> inserByList(List<Notice> list_notice);
	public List<Notice> select(String displayNoticeHouse,int num_head,int display_num);
	public boolean isExistence(int id,String language_key);
	public Notice selectById(int id,String language_key);
	public int getCount(String displayNoticeHouse);
}
