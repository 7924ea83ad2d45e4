/*
 * Password login screen. It loads a captcha image, restores the saved account and consent from the
 * "account" preferences, and posts the username, the encrypted password, the captcha uuid and the
 * typed code to the login endpoint. State passes through fields: the captcha thread stores the
 * uuid, and the login thread later sends it, so a login uses whichever captcha arrived last. The
 * consent checkbox is static so that PrivacyDialog can tick or untick it, and login is refused
 * until it is ticked. login() checks the response on the UI thread, always fetches a fresh
 * captcha, and either shows an error toast or opens VHomePageActivity.
 */
package com.velrevan.qhweishi.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.homepage.VHomePageActivity;
import com.velrevan.qhweishi.utils.Encrypt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 密码登录
 */
public class RegisterAccountFragment extends Fragment {
    private static final String TAG = "RegisterAccountFragment";
    private static final String LOGIN_URL = "http://www.login-host.example/api/auth/login";

    //用于记录验证码的uuid
    private String uuid = null;

    //账号、密码、验证码的输入框
    //验证码图片
    //登陆按钮
    private TextInputEditText mAccountText, mPasswordText, mVerifyText;
    private ImageView mVerifyImage;
    private MaterialButton mLoginButton;
    /**
     * Time of the last captcha request, used to allow at most one refresh per 500 ms. It is set at
     * view creation, so a tap within half a second of opening is refused.
     */
    private long mEditTime;

    /**
     * Static, so it lasts for the whole process: the first-run dialog is shown at most once per
     * process, even when the fragment is recreated.
     */
    private static boolean created;

    /**
     * Public and static so that PrivacyDialog can change it. Each onCreateView points it at the
     * newest view's checkbox.
     */
    public static CheckBox registerCheck;
    private TextView privacyText, agreementText, hintText;

    public static RegisterAccountFragment newInstance(){
        return new RegisterAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register_account, container, false);

        mEditTime = System.currentTimeMillis();

        mAccountText = v.findViewById(R.id.register_tx_account_account);
        mPasswordText = v.findViewById(R.id.register_tx_account_password);
        mVerifyText = v.findViewById(R.id.register_tx_account_verify);
        mVerifyImage = v.findViewById(R.id.register_im_account_verify);
        mLoginButton = v.findViewById(R.id.register_btn_account_login);
        registerCheck = v.findViewById(R.id.register_check);
        privacyText = v.findViewById(R.id.register_privacy);
        agreementText = v.findViewById(R.id.register_agreement);
        hintText = v.findViewById(R.id.register_hint);

        //加载验证码
        setVerifyImage();
        //提取内置文件中保存的用户信息
        SharedPreferences pref = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        if (pref != null){
            String accountStr = pref.getString("account", "");
            // Login removes the "password" key, so after any login attempt this restores an empty
            // string.
            String passwordStr = pref.getString("password", "");
            Boolean checked = pref.getBoolean("check",false);
            Boolean agreed = pref.getBoolean("agree",false);

            mAccountText.setText(accountStr);
            mPasswordText.setText(passwordStr);
            // The box is set before its listener is attached, so restoring the state does not
            // write preferences back.
            registerCheck.setChecked(checked);

            //第一次打开应用时显示Dialog
            if (!agreed && !created){
                //记录Dialog是否创建，只在第一次打开账号登录界面时显示
                created = true;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AgreeDialog agreeDialog = new AgreeDialog();
                agreeDialog.show(fragmentManager,"1");
            }
        }

        //点击验证码
        mVerifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a tap 300 ms after the last request shows a toast, while a tap at 600
                // ms loads a new captcha and resets the timer.
                if (System.currentTimeMillis() - mEditTime > 500L) {
                    setVerifyImage();
                    mEditTime = System.currentTimeMillis();
                }else {
                    Toast.makeText(getActivity(), R.string.register_click_verify, Toast.LENGTH_SHORT).show();
                }
            }
        });

        registerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                // Ticking stores both keys, but unticking clears only "check". Once "agree" is
                // true it stays true, and the first-run dialog stays suppressed.
                if (isChecked) {
                    editor.putBoolean("check",true);
                    editor.putBoolean("agree",true);
                    editor.apply();
                }else {
                    editor.putBoolean("check",false);
                    editor.apply();
                }
            }
        });

        //隐私政策显示
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PrivacyDialog privacyDialog = new PrivacyDialog();
                privacyDialog.show(fragmentManager,"1");
            }
        });

        //用户协议显示
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AgreementDialog agreementDialog = new AgreementDialog();
                agreementDialog.show(fragmentManager,"2");
            }
        });

        //登录按钮
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!registerCheck.isChecked()){
                    // Nothing in this file hides the hint again after it has been shown.
                    hintText.setVisibility(View.VISIBLE);
                }else {
                    //登陆前保存账号至内置文件，密码不保存（清除以前保存的密码）
                    final SharedPreferences.Editor editor = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                    // The editor is created on the UI thread. The text fields are read and the
                    // editor applied on the worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String accountStr = mAccountText.getText().toString();
                            final String passwordStr = mPasswordText.getText().toString();
                            final String verifyStr = mVerifyText.getText().toString();
                            // The account is saved and any saved password is removed before the
                            // request is sent, whatever the result.
                            editor.putString("account", accountStr);
                            editor.remove("password");
                            editor.apply();

                            try {
                                // Only the value returned by Encrypt.encryptByPublicKey is sent,
                                // never the typed password.
                                final String enPwd= Encrypt.encryptByPublicKey(passwordStr);
                                //okhttp请求
                                JSONObject obj = new JSONObject();
                                obj.put("username", accountStr);
                                obj.put("password", enPwd);
                                // The uuid links the typed code to the captcha the server issued.
                                // It is null if no captcha has loaded yet.
                                obj.put("uuid", uuid);
                                obj.put("code", verifyStr);
                                OkHttpClient client = new OkHttpClient();
                                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());

                                // execute() blocks, which is why this runs off the UI thread.
                                // Network or encryption failures are only printed, and no toast
                                // appears.
                                final String responseData = client.newCall(
                                        new Request.Builder()
                                                .url(ConfigFile.LOGIN_VERIFY_URL)
                                                .post(requestBody)
                                                .build()
                                ).execute().body().string();

                                // The empty-field checks run only after the server has replied,
                                // inside login().
                                login(accountStr, passwordStr, verifyStr, responseData);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        return v;
    }

    //更新验证码
    private void setVerifyImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // HttpUtil.get is synchronous. The JSON it returns must hold "img" and "uuid".
                    String verifyResponse = HttpUtil.get(ConfigFile.VERIFY_URL);
                    JSONObject verifyObj = JSONUtil.parseObj(verifyResponse);
                    String img = verifyObj.getStr("img");
                    uuid = verifyObj.getStr("uuid");
                    // The image string is split at commas and the second piece is taken, so
                    // "abc,XYZ" gives "XYZ". A string with no comma throws, and the error is
                    // printed by the catch below.
                    final String imageBase64 = img.split(",")[1];
                    // Bitmaps and views must be handled on the UI thread, so decoding and display
                    // are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            Matrix matrix = new Matrix();
                            // Scales by 3 on both axes, so a 100×40 captcha becomes 300×120. The
                            // true flag in createBitmap asks for filtered scaling.
                            matrix.postScale(3, 3);
                            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            mVerifyImage.setImageBitmap(newBitmap);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //登录
    private void login(final String accountStr, final String passwordStr, final String verifyStr, final String responseData){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject resultObj = JSONUtil.parseObj(responseData);
                String message = resultObj.getStr("message");
                String userVerify = resultObj.getStr("user");
                String codeVerify = resultObj.getStr("code");
                // A new captcha is requested after every attempt, whatever the outcome, so the
                // code has to be typed again.
                setVerifyImage();
                // Checks run in a fixed order: empty fields first, then the two server messages
                // compared as exact strings, then code "-1", and success only when a "user" field
                // is present. If no branch matches, nothing is shown.
                if (accountStr.isEmpty() || passwordStr.isEmpty()) {
                    Toast.makeText(getActivity(), "账号或密码不能为空", Toast.LENGTH_SHORT).show();
                }else if (verifyStr.isEmpty()){
                    Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                }else if (message != null && message.equals("验证码不存在或已过期")){
                    Toast.makeText(getActivity(), "验证码不存在或已过期", Toast.LENGTH_SHORT).show();
                }else if (message != null && message.equals("验证码错误")){
                    Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                }else if (codeVerify != null && codeVerify.equals("-1")){
                    Toast.makeText(getActivity(), "账号或密码错误", Toast.LENGTH_SHORT).show();
                }else if (userVerify != null){
                    // The whole raw response is handed to the home activity. Finishing this
                    // activity means Back does not return to login.
                    Intent intent = VHomePageActivity.newIntent(getActivity(), responseData);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
    }
}
