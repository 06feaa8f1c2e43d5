package com.welbefen.dy.doorbell.dao;

/**
 * Sqlite数据库操作接口
 *
 */
public interface BaseSqliteDao {
	/**
	 * 获取总数
	 * @return
	 */
	public  int getTotalCount();
	
	/**
	 * 获取总数
	 * @param whereClause
	 * @param whereValues
	 * @return
	 */
	public  int getTotalCount(String whereClause,String[] whereValues);
	
	
	/**
	 * 清理并回收内存
	 */
	public void destory();
}
