/*
 * Counts logins per account in SharedPreferences and, on certain counts, posts a SHOW_TOP_METION
 * message whose Metion payload tells the handler which prompt to show. checkWhetherMetion
 * increments and commits the count, then looks at its last decimal digit. On 3 it reports which
 * safety features are not activated. On 4 it posts a low-security prompt when
 * countPersonalSecurityDegree scores under 90.
 */
package com.welbefen.dy.doorbell.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.Metion;

/**
 * 提示工具
 */
public class CheckMetionUtil {
	//定义TAG
	public static String TAG = "CheckMetionUtil";
	//激活安居宝对话框
	public static final int SHOW_ACTIVATION_METION = 33;
	//个人安全度对话框
	public static final int SHOW_PERSON_DEGREE_METION = 34;
	
	public static final int SHOW_TOP_METION = 37;
	/**
	 * 判断是哪类触发方式并发送
	 * @param handler
	 * @param loginAccount 
	 * @param sp 
	 */
	public static void checkWhetherMetion(Handler handler, Account loginAccount, 
			SharedPreferences sp) {
	        SharedPreferences.Editor edit = sp.edit();
		String dyId = loginAccount.getAccount();
		int loginCount = 0;
		// A missing key reads as 0, so the first login stores 1.
		if(sp.getInt("login_count_" + dyId, 0) != 0){
			loginCount = sp.getInt("login_count_" + dyId, 0);
		}
		//登录次数++
		String key = "login_count_" + loginAccount.getAccount();
		loginCount++;
		edit.putInt(key, loginCount).commit();
		// Only the last digit counts, so prompts repeat every ten logins, e.g. a count of 13 gives
		// 3 and reaches the activation branch, while 24 reaches the security branch.
		String loginCountString = String.valueOf(loginCount);
		// 取登录次数的个位数
		int loginNum = Integer
				.valueOf(loginCountString
						.substring(loginCountString.length()
								- 1));	
		Metion metion = new Metion();
		Message msg = Message.obtain();
		msg.what = CheckMetionUtil.SHOW_TOP_METION;
		//第三次登录,提示未激活的功能
		if(loginNum == 3) {
			boolean isOpenProtect = loginAccount.getIsActivityBodyguard() == 1;
			boolean isOpenSeek = loginAccount.getIsActivityEmergencyHelp() == 1;
			// Child type 3 means neither feature is active, 1 means only help is missing, and 2
			// means only the bodyguard is missing. With both active, no message is sent.
			if(!isOpenProtect && !isOpenSeek) {
			    metion.setParentType(SHOW_ACTIVATION_METION);
			    metion.setChildType(3);
			    msg.obj = metion;
				handler.sendMessage(msg);
			}else if (!isOpenSeek) {
                metion.setParentType(SHOW_ACTIVATION_METION);
                metion.setChildType(1);
                msg.obj = metion;
                handler.sendMessage(msg);
            }else if (!isOpenProtect) {
                metion.setParentType(SHOW_ACTIVATION_METION);
                metion.setChildType(2);
                msg.obj = metion;
                handler.sendMessage(msg);
            }
		}
		//第四次登录,安全度低于90
		else if(loginNum == 4 && countPersonalSecurityDegree(loginAccount) < 90) {
			metion.setParentType(SHOW_PERSON_DEGREE_METION);
			msg.obj = metion;
			handler.sendMessage(msg);
		}
		Logger.I(TAG,TAG+"<<checkWhetherMetion<<" + "login_count_" + dyId + "<<" + loginCount);
	}
	
	
	/**
	 * 计算个人安全度
	 * @param loginAccount
	 * @return int
	 */
	private static int countPersonalSecurityDegree(Account loginAccount) {
		// Scores 30 for each active feature, plus the account's perfPoints, plus 10 each for a
		// non-empty phone and email, e.g. both features, 5 points and a phone only gives 75, which
		// is under 90.
		int count = 0;
		// 判断是否启用求救
		boolean isOpenSeekHelp = loginAccount.getIsActivityEmergencyHelp() == 1;
		// 判断是否启用个人保镖
		boolean isOpenPersonalProtect = loginAccount.getIsActivityBodyguard() == 1;
		if (isOpenSeekHelp) {
			count += 30;
		}
		if (isOpenPersonalProtect) {
			count += 30;
		}
		count += loginAccount.getPerfPoints();
		if(!TextUtils.isEmpty(loginAccount.getPhone())) {
			count += 10;
		}
		if(!TextUtils.isEmpty(loginAccount.getEmail())) {
			count += 10;
		}

		return count;
	}

}
