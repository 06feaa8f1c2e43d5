/*
 * Static helpers that show centered toasts with custom views. showToast shows a plain message for
 * the long duration. The bonus helpers inflate custom_bonus, make the bonus section visible (and
 * the gift-point section too, where a gift-point count is passed), and show for the short
 * duration. Each helper writes its counts through setSpannableString, which colors them green for
 * gains and red for losses. Every call builds and shows a new Toast.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.dy.doorbell.R;

public class CustomToast {

	/**
	 * Fixed message texts, meant to be passed to showToast.
	 */
	public static final String TOAST_NET_CONN_NONE = "请先开启网络!";
	public static final String TOAST_NET_CONN_FAILURE = "网络异常";
	public static final String TOAST_NET_REQUEST_EXCEPTION = "系统出错";
	
	public static void showToast(Context context,String title){
		LayoutInflater inflater = LayoutInflater.from(context);  
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View  toast_layout = inflater.inflate(R.layout.custom_taost, null);  
        TextView title_view = (TextView) toast_layout.findViewById(R.id.toast_title);
        title_view.setText(title);
    	//添加自定义的Toast布局到自定义Toast中  
        Toast toast = new Toast(context);  
        //设置Toast显示位置  
        toast.setGravity(Gravity.CENTER, 0, 0);  
        //显示时长  
        toast.setDuration(Toast.LENGTH_LONG);  
        //设置需要显示的View  
        toast.setView(toast_layout);  
        toast.show();  
	}

	public static void showPlusBonusToast(Context context, int totalBonus) {
		LayoutInflater inflater = LayoutInflater.from(context);  
        View  toast_layout = inflater.inflate(R.layout.custom_bonus, null);
        // Only the bonus section is made visible; the gift-point section keeps its layout
        // visibility.
        toast_layout.findViewById(R.id.ll_bonus_content).setVisibility(View.VISIBLE);
        ((TextView) toast_layout.findViewById(R.id.tv_bonus_title)).setText(context.getResources().getString(R.string.tv_plus_bonus_title));
        TextView title_view = (TextView) toast_layout.findViewById(R.id.tv_bonus_num);
        // The count is written as plain decimal, so 15 shows as "15" and -3 keeps its own minus
        // sign.
        String bonusStr = totalBonus+"";
        setSpannableString(title_view, bonusStr, 1);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);  
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toast_layout);  
        toast.show();  
	}
	
	public static void showPlusBonusAndGiftPointToast(Context context, int totalBonus, int totalGPoint) {
		LayoutInflater inflater = LayoutInflater.from(context);  
        View  toast_layout = inflater.inflate(R.layout.custom_bonus, null);
        toast_layout.findViewById(R.id.ll_bonus_content).setVisibility(View.VISIBLE);
        // Both sections are shown, and each count gets its own green span.
        toast_layout.findViewById(R.id.ll_gift_point_content).setVisibility(View.VISIBLE);
        ((TextView) toast_layout.findViewById(R.id.tv_bonus_title)).setText(context.getResources().getString(R.string.tv_plus_bonus_title));
        ((TextView) toast_layout.findViewById(R.id.tv_gift_point_title)).setText(context.getResources().getString(R.string.tv_plus_gift_point_title));
        TextView title_view = (TextView) toast_layout.findViewById(R.id.tv_bonus_num);
        TextView title_gift_point_view = (TextView) toast_layout.findViewById(R.id.tv_gift_point_num);
        String bonusStr = totalBonus+"";
        setSpannableString(title_view, bonusStr, 1);
        String gPointStr = totalGPoint+"";
        setSpannableString(title_gift_point_view, gPointStr, 1);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);  
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toast_layout);  
        toast.show();  
	}

	public static void showMinusBonusToast(Context context, int totalBonus) {
		LayoutInflater inflater = LayoutInflater.from(context);  
        View  toast_layout = inflater.inflate(R.layout.custom_bonus, null);
        // The minus variant swaps the icon and title; the number is shown as given, so 5 appears
        // as "5" in red, with no sign added.
        toast_layout.findViewById(R.id.ll_bonus_content).setVisibility(View.VISIBLE);
        ((ImageView) toast_layout.findViewById(R.id.iv_bonus_icon)).setImageResource(R.drawable.bonus_minus);
        ((TextView) toast_layout.findViewById(R.id.tv_bonus_title)).setText(context.getResources().getString(R.string.tv_minus_bonus_title));
        TextView title_view = (TextView) toast_layout.findViewById(R.id.tv_bonus_num);
        String bonusStr = totalBonus+"";
        // Type 2 selects red in setSpannableString.
        setSpannableString(title_view, bonusStr, 2);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);  
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toast_layout);  
        toast.show();  
	}

	/**
	 * Type 1 colors the text green and any other type colors it red. The span covers the whole
	 * string and is exclusive at both ends, so text inserted at either end would not take the
	 * color.
	 */
	private static void setSpannableString(TextView title_view, String totalStr, int type) {
		ForegroundColorSpan colorSpan;
		SpannableString spannableString = new SpannableString(totalStr);
		if (type == 1) {
			colorSpan = new ForegroundColorSpan(Color.GREEN);
		} else{
			colorSpan = new ForegroundColorSpan(Color.RED);
		}
		spannableString.setSpan(colorSpan, 0, totalStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title_view.setText(spannableString);
	}
	
}
