/*
 * Logs in with a phone number and an SMS code. The send button asks the code endpoint to text a
 * code; the login button posts phone and code as JSON, takes the token from the answer, fetches
 * the user info with it, then stores the user and opens HomePageActivity. Network work runs on new
 * threads and every message reaches the screen through showToast.
 */
package com.velrevan.qhweishi.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.homepage.HomePageActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 验证码登录
 */
public class RegisterCodeFragment extends Fragment {

    /**
     * Read at click time, so each press uses what is typed then.
     */
    private EditText mPhoneText, mCodeText;

    public static RegisterCodeFragment newInstance() {
        return new RegisterCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_code, container, false);
        mPhoneText = v.findViewById(R.id.register_code_phone);
        mCodeText = v.findViewById(R.id.register_code_code);

        //获取验证码
        v.findViewById(R.id.register_code_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phone = mPhoneText.getText().toString();
                // Stops before any network call, so an empty number never reaches the server.
                if (phone.isEmpty()) {
                    Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String answer = HttpUtil.get(ConfigFile.CODE_URL + "?phone=" + phone);
                            // Shows the server's message field, or the sent text when the answer
                            // has none; an answer that is not JSON throws and ends as the network
                            // toast.
                            showToast(JSONUtil.parseObj(answer).getStr("message", "验证码已发送"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("网络异常！");
                        }
                    }
                }).start();
            }
        });

        //登录
        v.findViewById(R.id.register_code_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phone = mPhoneText.getText().toString();
                final String code = mCodeText.getText().toString();
                // Both fields are required; either one empty stops here with a toast.
                if (phone.isEmpty() || code.isEmpty()) {
                    Toast.makeText(getActivity(), "手机号或验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("phone", phone);
                            obj.put("code", code);
                            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
                            // execute blocks this worker thread until the whole body is read as a
                            // string.
                            String responseData = new OkHttpClient().newCall(
                                    new Request.Builder().url(ConfigFile.LOGIN_URL).post(requestBody).build()
                            ).execute().body().string();
                            JSONObject resultObj = JSONUtil.parseObj(responseData);
                            // An answer without a token means the login was refused; its message,
                            // or the wrong-code text by default, is shown and nothing more
                            // happens.
                            final String token = resultObj.getStr("token");
                            if (token == null) {
                                showToast(resultObj.getStr("message", "验证码错误"));
                                return;
                            }
                            // Second request: the token is sent as the Authorization header to
                            // fetch the user info that the home screen receives.
                            final String info = HttpRequest.get(ConfigFile.USER_INFO).header("Authorization", token).execute().body();
                            // Storing the user and starting the next screen touch the activity, so
                            // they run on the UI thread; finish removes the login screen from the
                            // back stack.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UserLab.getTokenUser(getActivity(), info, token);
                                    startActivity(HomePageActivity.newIntent(getActivity(), info));
                                    getActivity().finish();
                                }
                            });
                        } catch (Exception e) {
                            // Any exception in either request, including JSON parsing, ends as the
                            // same network toast.
                            e.printStackTrace();
                            showToast("网络异常！");
                        }
                    }
                }).start();
            }
        });
        return v;
    }

    /**
     * Lets worker threads show a toast by posting it to the UI thread; it goes through
     * getActivity, so the fragment must still be attached.
     */
    private void showToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
