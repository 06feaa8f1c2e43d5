/*
 * Holds the app's server endpoint paths as mutable public strings on one lazily created shared
 * instance. setUrl chooses the test, formal or experience host values from the matching holder
 * class and publishes the environment name to AlarmMsg. It then prepends BASE_URL to every path
 * field. switchBaseUrl can later move those absolute paths to another host by reflection. Paths
 * are relative until setUrl runs, so getInstance, then setUrl, then any switchBaseUrl is the order
 * the code depends on.
 */
package com.welbefen.dy.doorbell.util;

import com.welbefen.alarm.model.AlarmMsg;

/**
 * @ClassName: UrlCommand
 * @Description: 公共命令接口
 */
public class UrlCommand {
    /**
     * The shared instance, created on the first getInstance call and returned unchanged after
     * that.
     */
    private static UrlCommand urlCommand;
    /**
     * Prefix joined onto every endpoint path; setUrl sets it to the main URL and switchBaseUrl
     * replaces it.
     */
    public String BASE_URL;
    public String BASE_MAIN_URL;
    public String BASE_STANDBY_URL;
    public String NOTIFY_URL;
    /**
     * Per-environment prefix string copied from the chosen holder class by setUrl.
     */
    public String JPUSH_ALIAS_PREFIX;





	/*****************************************************************************小区管家 url 	start***************************************************************************************/

    public String POST_CITYS_URL = "/guardWs/pcd/findPcd";//获取地区字典库

    /**
     * Each path here stays relative until setUrl rewrites it in place as BASE_URL + path, so a
     * read before setUrl gets only the bare path.
     */
    public String POST_HOT_CITYS = "/guardWs/pcd/hostPcd"; //热门地区

    public String POST_REGISTER = "/guardWs/account/guardRegister";//保安注册

    public String POST_LOGIN = "/guardWs/account/guardLogin";//保安登陆

    public String POST_IMG_UPLOAD_URL = "/guardWs/uploadfile/commonUpload";// 图片上传

    public String POST_SEND_SMS_VERIF_URL = "/guardWs/guard/sms/sendMsg";//发送短信验证码

    public String POST_ACCOUNT_MODIFY = "/guardWs/account/edit";//保安用户基本信息维护

    public String POST_UPDATE_ACCOUNT_PHOTO = "/guardWs/account/headPhoto";//保安用户头像更新

    public String POST_ACCOUNT_SIGN = "/guardWs/guard/sign/add";//保安考勤签到

    public String POST_GET_AUTHORIZA_LIST = "/guardWs/guard/houseAuth/show";//保安授权业主列表查询

    public String POST_DELETE_AUTHORIZA = "/guardWs/guard/houseAuth/delete";//保安授权业主删除业主操作

    public String POST_DEAL_AUTHORIZA = "/guardWs/guard/houseAuth/isPass";//保安通过授权业主

    public String POST_SORT_AUTHORIZA = "/guardWs/guard/houseAuth/sort";//保安授权业主排序

    public String POST_GUARD_NOTICE_LIST = "/guardWs/guard/notice/list";//保安通告

    public String POST_GUARD_VISITOR_LIST = "/guardWs/guard/visitor/list";//保安最新访客

    public String POST_GUARD_HOUSE_LIST = "/guardWs/guard/house/myHouseList";//保安我的房产列表

    public String POST_GUARD_COMMUNITY_SEARCH = "/guardWs/guard/community/search";//保安我的房产搜索小区

    public String POST_GUARD_HOUSE_EDIT = "/guardWs/guard/house/edit";//保安我的房产修改

    public String POST_GUARD_HOUSE_DELETE = "/guardWs/guard/house/delete";//保安我的房产删除

    public String POST_GUARD_HOUSE_CANCLE = "/guardWs/guard/house/cancle";//保安我的房产取消删除

    public String POST_GUARD_HOUSE_CHECK = "/guardWs/guard/house/check";//保安我的房产验证或查询

    public String POST_GUARD_HOUSE_ADD = "/guardWs/guard/house/add";//保安我的房产新增

    public String POST_HOUSE_SMS = "/guardWs/guard/house/smsVidtion";//我的房产验证码

    public String POST_GET_HOUSE_BY_ID = "/guardWs/guard/house/findByHouseId";//我的房产根据房产id获取房产信息

    public String POST_GET_AUTH_HOUSE_BY_ID = "/guardWs/guard/houseAuth/details";//获取授权业主信息接口

    public String POST_GUARD_BUILDING_DELETE = "/guardWs/guard/building/list";//保安获取楼栋单元

    public String POST_IMAGE_TEXT = "/guardWs/guard/imageText/list";//获取图文详情url

    public String POST_VERSION_CHECK = "/guardWs/version/check";//版本更新接口
	
	/*****************************************************************************小区管家 url 	end***************************************************************************************/


	/*****************************************************************************sos保安 url 	start***************************************************************************************/

    public String POST_BODYGUARD_SOS_ACTIVATE = "/guardWs/guard/userbase/activate";//保安开通sos保安接口

    public String POST_PERSON_GUARD_INFO_BASE_DATA_SAVE = "/guardWs/guard/userbase/baseInfSave";//sos保安基本信息保存

    /**
     * The %s is a java.util.Formatter placeholder that the caller fills after setUrl has added the
     * host.
     */
    public String GET_PERSON_GUARD_INFO_BASE_DATA_SHOW = "/guardWs/guard/userbase/baseInfShow/%s";//sos保安基本信息获取

    public String POST_MY_SEEK_FOR_HELP = "/guardWs/guard/requestHelpNotice/requestList";//我的求助列表

    public String POST_NOTICE_HELP_LIST = "/guardWs/guard/requestHelpNotice/responseList";//响应的求助列表

    public String POST_EMERGENCY_HELP_LIST = "/guardWs/guard/userbase/userOrNeedHelpList";//紧急求助-半径内保安和请求帮助的用户列表

    public String POST_UPDATE_LOCATION = "/guardWs/guard/userbase/updateLocation";//更新后台关于保安保存的位置

    public String POST_UPDATE_SIGNATURE = "/guardWs/account/signature";//保安个性签名接口

    public String POST_FORHELP_SWITCH = "/guardWs/guard/userbase/doNeiborVoter";//左邻右舍-我要帮邻居设置

    public String POST_SAVE_ACCEPT_SOS_TIME = "/guardWs/guard/userbase/doNeiborVoterSub";//修改SOS保安选中的时间段

    /**
     * Same single %s placeholder as the other format-style paths.
     */
    public String GET_MY_COST_FEE = "/guardWs/guard/order/myServiceDuration/%s";//获取我的保安服务费用

    public String POST_FORHELP_DEAL = "/guardWs/guard/requestHelpNotice/toHelp";//帮TA一把接口

    /**
     * Three placeholders in order: a string, then two integers (%d), so the format arguments must
     * be passed in that order and type.
     */
    public String POST_MY_ORDER_LIST = "/guardWs/guard/order/myOrder/%1$s/%2$d/%3$d";//我的保安订单

    public String POST_PERSONAL_SECURITY_DEGREE_PHONE_CHECK = "/guardWs/guard/userbase/checkPhone";//手机验证

    public String POST_PERSONAL_SECURITY_DEGREE_EMAIL = "/guardWs/guard/userbase/checkEmail";//邮箱验证

    public String POST_MY_ORDER_PAY = "/guardWs/guard/order/submiPayOrderByConfig";//我的订单支付

    public String POST_SUBMIT_ORDER_LOG = "/guardWs/guard/order/insertAlipayCallLog";//提交支付宝调用日志

    public String POST_FEEDBACK = "/guardWs/feedback/save";//意见反馈接口

    public String POST_PAYMENT_CONFIG = "/guardWs/guard/paymentConfig/payMentCfgShow";//支付配置详情接口

    public String POST_TALK_LIST = "/guardWs/guard/talk/list";//保安圈的列表

    public String POST_TALK_COMMUNITY_LIST = "/guardWs/guard/talk/communityList";//保安圈小区列表

    public String POST_TALK_ADD = "/guardWs/guard/talk/add";//保安圈新增帖子

    public String POST_TALK_ISPUSH = "/guardWs/guard/talk/isPush";//保安圈推送查询

    public String POST_RETRIEVE_PWD_BY_EMAIL = "/guardWs/account/email/%s";//通过邮箱找回密码

    /**
     * Two string placeholders, filled in order by position.
     */
    public String POST_SUBMIT_PHONE_AND_CODE = "/guardWs/account/checkFindPwd/%1$s/%2$s";//通过短信找回密码校验验证码是否正确

    public String POST_SUBMIT_RESET_PWD = "/guardWs/account/modifyPwd";//提交重置密码
	/*****************************************************************************sos保安 url 	end***************************************************************************************/


	
	/*****************************************************************************系统参数 url 	start***************************************************************************************/

    // 是否为调试环境
    public boolean DOORBELL_IS_DEBUG = true;

    /**
     * Only the test and experience branches of setUrl assign this; the formal branch leaves
     * whatever value it already held.
     */
    public String DOORBELL_DEBUG_URL;

    /**
     * Accepted values for setUrl; any other value falls to its default branch.
     */
    public static final int URL_TYPE_TEST = 1;
    public static final int URL_TYPE_FORMAL = 2;
    public static final int URL_TYPE_EXPERIENCE = 3;

	/*****************************************************************************系统参数 url 	end***************************************************************************************/


    private UrlCommand() {
        super();
    }

    /**
     * Returns the same object on every call, creating it only when the static field is still null.
     */
    public static UrlCommand getInstance() {
        if (urlCommand == null) {
            urlCommand = new UrlCommand();
        }

        return urlCommand;
    }

    /**
     * Copies one environment's host, notify, video and push-alias values into this instance, sets
     * the global AlarmMsg.environment, then turns every relative path into an absolute one.
     */
    public void setUrl(int urlType) {
        switch (urlType) {
            case URL_TYPE_TEST:
                BASE_MAIN_URL = UrlTest.BASE_MAIN_URL;
                BASE_STANDBY_URL = UrlTest.BASE_STANDBY_URL;
                // The request base always starts as the main host; the standby host is only stored
                // here.
                BASE_URL = urlCommand.BASE_MAIN_URL;
                NOTIFY_URL = UrlTest.NOTIFY_URL;
                VIDEO_APP_INTRUDUCE_URL = UrlTest.VIDEO_APP_INTRUDUCE_URL;
                VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = UrlTest.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL;
                VIDEO_SOS_GUARD_INTRUDUCE_URL = UrlTest.VIDEO_SOS_GUARD_INTRUDUCE_URL;
                DOORBELL_IS_DEBUG = true;
                DOORBELL_DEBUG_URL = UrlTest.DOORBELL_DEBUG_URL;
                // AlarmMsg.environment is a static field in another class, so this sets the
                // environment for the whole process, not just this object.
                AlarmMsg.environment = "test";
                JPUSH_ALIAS_PREFIX = UrlTest.JPUSH_ALIAS_PREFIX;
                break;
            case URL_TYPE_FORMAL:
                BASE_MAIN_URL = UrlFormal.BASE_MAIN_URL;
                BASE_STANDBY_URL = UrlFormal.BASE_STANDBY_URL;
                BASE_URL = urlCommand.BASE_MAIN_URL;
                NOTIFY_URL = UrlFormal.NOTIFY_URL;
                VIDEO_APP_INTRUDUCE_URL = UrlFormal.VIDEO_APP_INTRUDUCE_URL;
                VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = UrlFormal.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL;
                VIDEO_SOS_GUARD_INTRUDUCE_URL = UrlFormal.VIDEO_SOS_GUARD_INTRUDUCE_URL;
                // The formal case turns the debug flag off and skips DOORBELL_DEBUG_URL.
                DOORBELL_IS_DEBUG = false;
                AlarmMsg.environment = "formal";
                JPUSH_ALIAS_PREFIX = UrlFormal.JPUSH_ALIAS_PREFIX;
                break;
            case URL_TYPE_EXPERIENCE:
                BASE_MAIN_URL = UrlExperience.BASE_MAIN_URL;
                BASE_STANDBY_URL = UrlExperience.BASE_STANDBY_URL;
                BASE_URL = urlCommand.BASE_MAIN_URL;
                NOTIFY_URL = UrlExperience.NOTIFY_URL;
                VIDEO_APP_INTRUDUCE_URL = UrlExperience.VIDEO_APP_INTRUDUCE_URL;
                VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = UrlExperience.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL;
                VIDEO_SOS_GUARD_INTRUDUCE_URL = UrlExperience.VIDEO_SOS_GUARD_INTRUDUCE_URL;
                DOORBELL_IS_DEBUG = true;
                DOORBELL_DEBUG_URL = UrlExperience.DOORBELL_DEBUG_URL;
                AlarmMsg.environment = "experience";
                JPUSH_ALIAS_PREFIX = UrlExperience.JPUSH_ALIAS_PREFIX;
                break;
            // An unknown type changes no host fields; on a first call BASE_URL is still null, and
            // string concatenation then yields paths like "null/guardWs/account/guardLogin".
            default:
                break;
        }
        POST_CITYS_URL = BASE_URL + POST_CITYS_URL;
        POST_HOT_CITYS = BASE_URL + POST_HOT_CITYS;
        POST_REGISTER = BASE_URL + POST_REGISTER;
        POST_LOGIN = BASE_URL + POST_LOGIN;
        POST_IMG_UPLOAD_URL = BASE_URL + POST_IMG_UPLOAD_URL;
        POST_SEND_SMS_VERIF_URL = BASE_URL + POST_SEND_SMS_VERIF_URL;
        POST_ACCOUNT_MODIFY = BASE_URL + POST_ACCOUNT_MODIFY;
        POST_UPDATE_ACCOUNT_PHOTO = BASE_URL + POST_UPDATE_ACCOUNT_PHOTO;
        POST_ACCOUNT_SIGN = BASE_URL + POST_ACCOUNT_SIGN;
        POST_GET_AUTHORIZA_LIST = BASE_URL + POST_GET_AUTHORIZA_LIST;
        POST_DELETE_AUTHORIZA = BASE_URL + POST_DELETE_AUTHORIZA;
        POST_DEAL_AUTHORIZA = BASE_URL + POST_DEAL_AUTHORIZA;
        POST_SORT_AUTHORIZA = BASE_URL + POST_SORT_AUTHORIZA;
        POST_GUARD_NOTICE_LIST = BASE_URL + POST_GUARD_NOTICE_LIST;
        POST_GUARD_VISITOR_LIST = BASE_URL + POST_GUARD_VISITOR_LIST;
        POST_GUARD_HOUSE_LIST = BASE_URL + POST_GUARD_HOUSE_LIST;
        POST_GUARD_COMMUNITY_SEARCH = BASE_URL + POST_GUARD_COMMUNITY_SEARCH;
        POST_GUARD_HOUSE_EDIT = BASE_URL + POST_GUARD_HOUSE_EDIT;
        POST_GUARD_HOUSE_DELETE = BASE_URL + POST_GUARD_HOUSE_DELETE;
        POST_GUARD_HOUSE_CANCLE = BASE_URL + POST_GUARD_HOUSE_CANCLE;
        POST_GUARD_HOUSE_CHECK = BASE_URL + POST_GUARD_HOUSE_CHECK;
        POST_GUARD_HOUSE_ADD = BASE_URL + POST_GUARD_HOUSE_ADD;
        POST_HOUSE_SMS = BASE_URL + POST_HOUSE_SMS;
        POST_GET_HOUSE_BY_ID = BASE_URL + POST_GET_HOUSE_BY_ID;
        POST_GET_AUTH_HOUSE_BY_ID = BASE_URL + POST_GET_AUTH_HOUSE_BY_ID;
        POST_GUARD_BUILDING_DELETE = BASE_URL + POST_GUARD_BUILDING_DELETE;
        POST_IMAGE_TEXT = BASE_URL + POST_IMAGE_TEXT;
        POST_VERSION_CHECK = BASE_URL + POST_VERSION_CHECK;
        POST_BODYGUARD_SOS_ACTIVATE = BASE_URL + POST_BODYGUARD_SOS_ACTIVATE;
        POST_PERSON_GUARD_INFO_BASE_DATA_SAVE = BASE_URL + POST_PERSON_GUARD_INFO_BASE_DATA_SAVE;
        GET_PERSON_GUARD_INFO_BASE_DATA_SHOW = BASE_URL + GET_PERSON_GUARD_INFO_BASE_DATA_SHOW;
        POST_MY_SEEK_FOR_HELP = BASE_URL + POST_MY_SEEK_FOR_HELP;
        POST_NOTICE_HELP_LIST = BASE_URL + POST_NOTICE_HELP_LIST;
        POST_EMERGENCY_HELP_LIST = BASE_URL + POST_EMERGENCY_HELP_LIST;
        POST_UPDATE_LOCATION = BASE_URL + POST_UPDATE_LOCATION;
        POST_UPDATE_SIGNATURE = BASE_URL + POST_UPDATE_SIGNATURE;
        POST_FORHELP_SWITCH = BASE_URL + POST_FORHELP_SWITCH;
        POST_SAVE_ACCEPT_SOS_TIME = BASE_URL + POST_SAVE_ACCEPT_SOS_TIME;
        GET_MY_COST_FEE = BASE_URL + GET_MY_COST_FEE;
        POST_FORHELP_DEAL = BASE_URL + POST_FORHELP_DEAL;
        POST_MY_ORDER_LIST = BASE_URL + POST_MY_ORDER_LIST;
        POST_PERSONAL_SECURITY_DEGREE_PHONE_CHECK = BASE_URL + POST_PERSONAL_SECURITY_DEGREE_PHONE_CHECK;
        POST_PERSONAL_SECURITY_DEGREE_EMAIL = BASE_URL + POST_PERSONAL_SECURITY_DEGREE_EMAIL;
        POST_MY_ORDER_PAY = BASE_URL + POST_MY_ORDER_PAY;
        POST_SUBMIT_ORDER_LOG = BASE_URL + POST_SUBMIT_ORDER_LOG;
        POST_FEEDBACK = BASE_URL + POST_FEEDBACK;
        POST_PAYMENT_CONFIG = BASE_URL + POST_PAYMENT_CONFIG;
        POST_TALK_LIST = BASE_URL + POST_TALK_LIST;
        POST_TALK_COMMUNITY_LIST = BASE_URL + POST_TALK_COMMUNITY_LIST;
        POST_TALK_ADD = BASE_URL + POST_TALK_ADD;
        POST_TALK_ISPUSH = BASE_URL + POST_TALK_ISPUSH;
        POST_RETRIEVE_PWD_BY_EMAIL = BASE_URL + POST_RETRIEVE_PWD_BY_EMAIL;
        POST_SUBMIT_PHONE_AND_CODE = BASE_URL + POST_SUBMIT_PHONE_AND_CODE;
        POST_SUBMIT_RESET_PWD = BASE_URL + POST_SUBMIT_RESET_PWD;
    }

    // 切换服务器：已加上原地址的各接口路径改用新地址（setUrl只能调用一次）
    public void switchBaseUrl(String url) {
        // getFields returns only public fields, which is why every endpoint is declared public;
        // the static int constants are also listed but are filtered out by name below.
        for (java.lang.reflect.Field f : UrlCommand.class.getFields()) {
            try {
                Object path = f.get(this);
                // Only fields named POST_ or GET_ whose value begins with the current BASE_URL are
                // rewritten, so NOTIFY_URL and the video URLs keep their host. BASE_URL must
                // already be set by setUrl: if it is null, startsWith throws a
                // NullPointerException, which the catch does not handle.
                if ((f.getName().startsWith("POST_") || f.getName().startsWith("GET_")) && path instanceof String
                        && ((String) path).startsWith(BASE_URL)) {
                    f.set(this, url + ((String) path).substring(BASE_URL.length()));
                }
            } catch (IllegalAccessException e) {
                Logger.E("UrlCommand", "switchBaseUrl<<" + f.getName() + "<<" + e.getMessage());
            }
        }
        // Updated only after the loop because the loop matches against the old prefix; setting it
        // first would make no field match.
        BASE_URL = url;
    }


    //APP下载Url
    public String SHARE_LOAD_APP = "http://www.vendor.example/wx/app/";


    //app简介页面视频
    public String VIDEO_APP_INTRUDUCE_URL;
    //保安-sos简介页面视频
    public String VIDEO_SOS_GUARD_INTRUDUCE_URL;
    //保安简介页面视频
    public String VIDEO_PPROTECT_GUARD_INTRUDUCE_URL;


}
