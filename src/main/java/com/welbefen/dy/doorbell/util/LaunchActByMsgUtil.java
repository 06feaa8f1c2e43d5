/*
 * Maps a numeric message type to the screen that shows it and starts that screen in a new task. It
 * passes the type, id or content that screen needs as extras. One static method holds all the
 * routing, and a type that matches no case starts nothing.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.content.Intent;

import com.welbefen.dy.doorbell.activities.ForHelpDialogActivity;
import com.welbefen.dy.doorbell.activities.HouseApprovedActivity;
import com.welbefen.dy.doorbell.activities.HouseDetailActivity;
import com.welbefen.dy.doorbell.activities.HouseSMSActivity;
import com.welbefen.dy.doorbell.activities.MessageCenterActivity;
import com.welbefen.dy.doorbell.activities.TalkActivity;

public class LaunchActByMsgUtil {
    /**
     * id is forwarded only for types 2, 3, 4, 6, 7, 8, 9 and 12, and content only for type 3, so
     * these arguments are ignored for other types.
     */
    public static void startActivityForMsg(Context context, int type, String id,String content) {
        Intent intent;
        switch (type) {
            // Type 7 has no break and falls through to type 9, so both open the house detail
            // screen, each with its own type value.
            case 7:
                // 房产认证通知
            case 9:
                // 房产认证短信
                intent = new Intent(context, HouseDetailActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("id",id);
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an
                // Activity, which Android otherwise rejects; every branch sets the same pair of
                // flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            // Types 8, 6 and 4 fall through to the same approval screen.
            case 8:
                //管理员身份认证
            case 6:
                // 房产认证申请
            case 4:
                // 房产认证通过
                intent = new Intent(context, HouseApprovedActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("id",id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            // Types 5 and 1 open the same message center screen without an id, so that screen can
            // tell them apart only by the type extra.
            case 5:
                // 房产认证
                intent = new Intent(context, MessageCenterActivity.class);
                intent.putExtra("type", type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            case 1:
                // 系统通知
                intent = new Intent(context, MessageCenterActivity.class);
                intent.putExtra("type", type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            case 2:
                intent = new Intent(context,HouseSMSActivity.class);
                intent.putExtra("type", type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("id",id);
                context.startActivity(intent);
                break;
            // Unlike the other branches, this one puts no type extra; the screen receives only
            // content and id.
            case 3:
                intent = new Intent(context,ForHelpDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("content",content);
                intent.putExtra("id",id);
                context.startActivity(intent);
                break;
            case 12:
                intent = new Intent(context, TalkActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("id", id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            // Types without a case, such as 10 or 11, start nothing.
            default:
                break;
        }
    }
}
