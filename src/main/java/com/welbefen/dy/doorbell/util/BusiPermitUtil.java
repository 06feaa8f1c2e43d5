/*
 * Checks a string against a single business registration number pattern.
 */
package com.welbefen.dy.doorbell.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusiPermitUtil {

	/**
	 * 
	 * @param busiPermitString
	 * @return 是否符合格式
	 */
	public static boolean isBusiPermit(String busiPermitString) {
		// 营业执照注册号/统一社会信用代码
		String regEx = "^([1-9][0-9]0{4}|[1-9][0-9](0[1-9]|[1-9]0|[1-9][1-9])([0-9]{2}))"
		+"(6[0-9]{8}|[0-3]{1}[1-2]{1}[0-9]{7}|5[1-5]{1}[0-2]{1}[0-9]{6})$";
		// Each alternation yields 6 digits and then 9, so only 15-digit strings can match under
		// the ^ and $ anchors; the pattern is compiled again on every call.
		Pattern pat = Pattern.compile(regEx);
		Matcher mat = pat.matcher(busiPermitString);
		boolean rs = mat.find();
		return rs;
	}

}
