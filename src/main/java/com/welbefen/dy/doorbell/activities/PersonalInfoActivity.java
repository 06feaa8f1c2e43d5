/*
 * Shows the signed-in account's profile and sends each row tap to the screen that edits that item.
 * It also replaces the avatar through a chain of steps: a camera or gallery pick, then a crop,
 * then an upload, then a profile update. onResume reloads the account from sysApplication and
 * refills the shown fields, so edits made in the child screens appear when the user comes back. In
 * onActivityResult, request codes 1 (camera) and 2 (gallery) start a crop that returns with code
 * 3, and code 3 uploads the cropped file. The uploaded image's id and URL go in a second request
 * that, on success, updates the cached account and the shown photo. Logout clears the stored
 * session, sends two actions to DoorBellService and returns to FirstPageActivity.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.SelectPicPopupWindow;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.ImageBean;
import com.welbefen.dy.doorbell.util.CameraApi;
import com.welbefen.dy.doorbell.util.DevMountInfo;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.LoadImageUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息
 */
public class PersonalInfoActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Holds this activity for toasts, intents and image loading, including inside the asynchronous
     * HTTP callbacks below.
     */
    private Context context;
    /**
     * Read in onCreate and read again in every onResume; the phone, email and full-size image
     * handlers read whatever this field holds at click time.
     */
    private Account account;

    private TextView textUserNikeName;
    private TextView textUserDyId;
    private TextView textUserIntegral;
    private TextView textUserSex;
    private ImageView ivUserPhoto;
    private TextView textSignature;
    private TextView textPhone;
    private TextView textEmail;

    private String TAG = "PersonalInfoActivity";
    /**
     * Built anew each time the photo row is tapped; itemsOnClick dismisses it before acting, so it
     * must be assigned before any popup button can fire.
     */
    private SelectPicPopupWindow photomenuWindow;
    /**
     * File URI the camera writes into; set just before the capture is started with request code 1,
     * and read back in onActivityResult case 1.
     */
    protected Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The account is also read here, not only in onResume, so the field is set from the start
        // of the activity.
        account = sysApplication.getAccount();
        setContentView(R.layout.activity_personal_info);
        initTopButton(R.string.personal_info, R.drawable.left_back, 0);
        initView();
    }

    private void initView() {
        this.textUserNikeName = (TextView) findViewById(R.id.tv_user_nickname);
        this.textUserDyId = (TextView) findViewById(R.id.tv_user_dy_id);
        this.textUserIntegral = (TextView) findViewById(R.id.tv_user_integral);
        this.textUserSex = (TextView) findViewById(R.id.tv_user_sex);
        this.ivUserPhoto = (ImageView) findViewById(R.id.iv_user_photo);
        this.textSignature = (TextView) findViewById(R.id.tv_user_signature);
        this.textPhone = (TextView) findViewById(R.id.tv_user_phone);
        this.textEmail = (TextView) findViewById(R.id.tv_user_email);


        // Each of these rows routes through onClick(View) below, which switches on the view id.
        findViewById(R.id.layout_user_photo).setOnClickListener(this);
        findViewById(R.id.layout_user_nickname).setOnClickListener(this);
        findViewById(R.id.layout_user_signature).setOnClickListener(this);
        findViewById(R.id.layout_user_sex).setOnClickListener(this);
        findViewById(R.id.btn_user_exit).setOnClickListener(this);
        findViewById(R.id.layout_my_collection).setOnClickListener(this);

        findViewById(R.id.layout_user_pwd_modify).setOnClickListener(this);

        // Taps on the image itself go to this separate listener instead of onClick, so they skip
        // the fast double-click check.
        ivUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示大头像
                Intent intent = new Intent(PersonalInfoActivity.this,
                        ImageViewActivity.class);
                intent.putExtra("imgUrl", account.getImagePath());
                startActivity(intent);
            }
        });
    }

    /**
     * 刷新用户信息
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reading the account again picks up any account object that was replaced or edited in
        // sysApplication while another screen was in front.
        account = sysApplication.getAccount();
        textUserNikeName.setText(account.getNickName());
        textUserDyId.setText(account.getAccount());
        // Appending "" makes the score a String, so the CharSequence overload of setText is used
        // rather than one that takes a resource id.
        textUserIntegral.setText(account.getScore()+"");
        textSignature.setText(account.getSignature());
        LoadImageUtil.downCPicFromNetWork(context, ivUserPhoto, 0,
                account.getImagePath());

        if (account.getSex() == 1) {					//1代表男
            textUserSex.setText("男");
        } else if (account.getSex() == 2) {				//2代表女
            textUserSex.setText("女");
        } else {
            // Any sex code other than 1 or 2, such as 0, shows an empty label.
            textUserSex.setText("");
        }

        // A null or blank phone leaves the TextView untouched, so it keeps whatever text it
        // already had.
        if (account.getPhone() == null
                || account.getPhone().trim().equals("")) {

        } else {
            textPhone.setText(account.getPhone());
        }
        // The listener is set again on each resume; setOnClickListener replaces the previous one,
        // so taps do not stack up.
        findViewById(R.id.layout_user_phone).setOnClickListener(this);

        if (account.getEmail() == null
                || account.getEmail().trim().equals("")) {

        } else {
            textEmail.setText(account.getEmail());
        }
        findViewById(R.id.layout_user_email).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps that ItemClickUtils reports as a too-quick repeat are dropped, so a double tap does
        // not open two screens or two popups.
        if (ItemClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.layout_user_photo:
                photomenuWindow = new SelectPicPopupWindow(this,
                        itemsOnClick);
                // 显示窗口
                photomenuWindow.showAtLocation(
                        (View) findViewById(R.id.personal_info_layout),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
                break;
            case R.id.layout_user_nickname:
                modifyNikeName();
                break;
            case R.id.layout_user_signature:
                modifySignature();
                break;
            case R.id.layout_user_sex:
                modifySex();
                break;
            case R.id.btn_user_exit:
                logout();
                break;
            case R.id.layout_user_pwd_modify:
                Intent intent = new Intent(this, PwdModifyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.layout_user_phone:
                // A non-empty phone blocks any change. A null or "" phone opens verification.
                // TextUtils.isEmpty does not trim, so a phone made only of spaces counts as bound
                // here.
                if (!TextUtils.isEmpty(account.getPhone())) {
                    CustomToast.showToast(context, "手机号已经绑定不可更改");
                } else {
                    intent = new Intent(context, VerificaPhoneActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                }
                break;
            case R.id.layout_user_email:
                // Same rule as the phone row: only a null or "" email leads to the verification
                // screen.
                if (!TextUtils.isEmpty(account.getEmail())) {
                    CustomToast.showToast(context, "邮箱已经绑定不可更改");
                } else {
                    intent = new Intent(context, VerificalEmailActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                }
                break;
            case R.id.layout_my_collection:
                intent = new Intent(context, MyCollectionActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
        }

    }

    /**
     * 为弹出窗口实现监听类
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            // The popup is dismissed first, so it closes whichever button was pressed, including
            // ids that fall through to default.
            photomenuWindow.dismiss();
            switch (v.getId()) {

                case R.id.btn_take_photo:
                    // 拍照上传
                    String path = DevMountInfo.getPath(PersonalInfoActivity.this);
                    path = path + getString(R.string.account_img_path);
                    File file = null;
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The fixed name means each capture overwrites the previous temporary photo.
                    file = new File(dir, "temp_rouse.jpg");
                    try {
                        // createNewFile returns false when the file already exists, which is not
                        // an error here. An IOException shows a toast and the camera is not
                        // started.
                        file.createNewFile();
                        photoUri = Uri.fromFile(file);
                        Intent intent1 = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT the camera writes into the file, which is why case 1
                        // in onActivityResult reads photoUri instead of the result intent.
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // 将拍取的照片保存到指定URI
                        startActivityForResult(intent1, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        CustomToast.showToast(context, "系统出错");
                    }
                    break;
                case R.id.btn_pick_photo:
                    // 相册选择图片
                    Intent intent2 = new Intent(Intent.ACTION_PICK, null);
                    intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent2, 2);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            String path = DevMountInfo.getPath(this);
            path = path + getString(R.string.account_img_path);
            File file = null;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // temp.jpg is both the crop target for codes 1 and 2 and the file uploaded for code 3,
            // so the path must be built the same way in each case.
            file = new File(dir, "temp.jpg");
            Uri headUri = Uri.fromFile(file);
            switch (requestCode) {
                case 1:
                    // Starts the crop on the captured photo, writing to temp.jpg. Request code 3
                    // brings the crop result back into this method.
                    CameraApi.startPhotoZoomFromActivity(photoUri,
                            headUri.getPath(), 160, 160, this, 3);
                    break;
                case 2:
                    // Without result data there is no chosen image, so no crop starts and nothing
                    // is uploaded.
                    if (data != null) {
                        CameraApi.startPhotoZoomFromActivity(data.getData(),
                                headUri.getPath(), 160, 160, this, 3);
                    }
                    break;
                case 3:
                    // 裁剪完成后，直接上传
                    uploadImg(headUri.getPath());
                    break;
            }
        }
    }

    private void modifySex() {
        Intent intent = new Intent(context, ModifyGenderActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void modifyNikeName() {
        Intent intent = new Intent(context, ModifyNickNameActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void modifySignature() {
        Intent intent = new Intent(context, ModifySignatureActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Clears the cached account, turns off auto-login and blanks the stored password and its MD5
     * entry, so the next launch needs fresh credentials.
     */
    private void logout() {
        sysApplication.setAccount(null);
        sysApplication.getSharedPreferences().edit()
                .putBoolean("isAutoLogin", false)
                .putString("userPwd", "").remove("userPwdMd5").commit();

        // Replaces the shared static new-message map with an empty one, dropping counts kept for
        // the old account.
        SysApplication.newMsgMap = new HashMap<>();
        // Two service starts follow, each with its own action and tag: the house list update
        // first, then the push setup.
        Intent intent = new Intent(context, DoorBellService.class);
        intent.setAction("action_update_house_list");
        intent.putExtra("tag", 19);
        startService(intent);

        intent = new Intent(this, DoorBellService.class);
        intent.setAction("action_set_jpush");
        intent.putExtra("tag", 146);
        startService(intent);
        // Removes all of this app's notifications still shown for the old account.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        intent = new Intent(this, FirstPageActivity.class);
        startActivity(intent);
        // Finishing keeps Back from returning to the profile of the logged-out account.
        finish();
    }

    /**
     * 上传图像
     *
     * @param fileName
     */
    private void uploadImg(String fileName) {
        try {
            File file = new File(fileName);
            // If the cropped file is missing, nothing happens: no dialog, no request and no
            // message.
            if (file.exists()) {
                // The wait dialog is closed in sendFinishMessage, which runs when the request
                // finishes, whether it succeeded or failed.
                waitDialog.show("正在上传头像");
                String urlString = urlCommand.POST_IMG_UPLOAD_URL;
                RequestParams imgParams = new RequestParams();
                // RequestParams.put with a File can throw FileNotFoundException, which the outer
                // catch handles.
                imgParams.put("uploadfile", file);

                sysApplication.getHttpClient().post(urlString, imgParams,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, String content) {
                                super.onSuccess(statusCode, content);
                                try {
                                    JSONObject jObject = new JSONObject(content);
                                    int result = jObject.getInt("result");
                                    // Only result 0 goes on to modifyPhoto; any other code ends
                                    // silently once the dialog closes.
                                    if (result == 0) {
                                        Gson gson = new Gson();
                                        // The "data" string holds the uploaded image's id and URL,
                                        // which modifyPhoto sends to the account.
                                        final ImageBean img = gson
                                                .fromJson(
                                                        jObject.getString("data"),
                                                        new TypeToken<ImageBean>() {
                                                        }.getType());
                                        // 修改用户的头像信息
                                        modifyPhoto(img);
                                    }
                                } catch (JSONException e) {
                                    Logger.E(TAG,
                                            "uploadImg<<onSuccess<<JSONException<<"
                                                    + e.getMessage());
                                    CustomToast.showToast(context, "系统出错");
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                CustomToast.showToast(context, "网络异常");
                            }

                            @Override
                            protected void sendFinishMessage() {
                                super.sendFinishMessage();
                                waitDialog.dismiss();
                            }

                        });
            }
        } catch (FileNotFoundException e) {
            Logger.E(TAG,
                    "uploadImg<<FileNotFoundException<<" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 修改用户头像
     *
     * @param img
     */
    protected void modifyPhoto(final ImageBean img) {
        // Second request: it links the uploaded image to the account using the account id and
        // access token.
        RequestParams params = new RequestParams();
        params.put("accountId", sysApplication.getAccount().getId() + "");
        params.put("access_token", sysApplication.getAccount().getToken());
        params.put("imageId", img.imageId);
        params.put("imagePath", img.imageUrl);
        sysApplication.getHttpClient().post(urlCommand.POST_UPDATE_ACCOUNT_PHOTO, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            int result = jsonObject.getInt("result");
                            if (result == 0) {
                                CustomToast.showToast(context, "修改成功");
                                // Updating the cached account lets onResume and the full-size
                                // image view use the new URL without reloading the account.
                                sysApplication.getAccount().setImagePath(
                                        img.imageUrl);
                                LoadImageUtil.downCPicFromNetWork(context,
                                        ivUserPhoto, 0, img.imageUrl);
                            }
                        } catch (JSONException e) {
                            Logger.E(TAG,
                                    "modifyPhoto<<onSuccess<<JSONException<<"
                                            + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Logger.E(TAG,
                                "modifyPhoto<<onFailure<<" + error.getMessage());
                        CustomToast.showToast(context, "网络异常");
                    }
                });
    }
}
