/*
 * Lets the user close out one event by marking it with status 10 or completing it with a licence
 * plate and a description, and lets them attach or delete photos. The event id arrives as an
 * intent extra made by newIntent and keys every server call. The user's token from UserLab goes
 * into each Authorization header. Network calls run on worker threads, and UI changes are posted
 * back with runOnUiThread. Photos sit in two lists: mEventImages, taken from EventImageLab, and
 * mGridImages, which holds the same photos plus a trailing add placeholder and backs the grid
 * adapter. Adding a photo goes from show to onClick and a permission check, then the camera or
 * gallery, then onActivityResult, then upload on a new thread.
 */
package com.velrevan.qhweishi.event;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.EventImage;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.EventImageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.BitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventDealActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the event id. newIntent writes it and onCreate reads it, with 0 as the
     * default.
     */
    private static final String EVENT_DEAL_INTENT = "EventDealIntent";

    private LicensePlateView mPlateView;
    private RelativeLayout mPlateContainer;
    /**
     * Last plate string the plate view reported as complete. It is null until the user finishes
     * entering one, and completeEvent sends it as vehicleInfo.
     */
    private String mLicenseText;
    private RecyclerView mImageRecycler;
    private ImageAdapter mAdapter;
    private Dialog mDialog;
    /**
     * Request code for both the camera intent and the permission request. The two come back in
     * different callbacks, so sharing the value does not clash.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_PICTURE = 2;
    /**
     * Photo file the camera writes to. readCamera sets it and onActivityResult reads it back, so
     * the camera result depends on readCamera having run in this activity instance.
     */
    private File mFile;
    private User mUser;
    private String mToken;
    /**
     * Photos of the event as returned by EventImageLab. New photos are appended here and removed
     * again on delete.
     */
    private List<EventImage> mEventImages;
    private EditText mEventEditText;
    private Button mMisButton , mCompleteButton;
    /**
     * Grid items: every photo followed by one placeholder that opens the picker. New photos are
     * inserted at size()-1 so the placeholder stays last.
     */
    private List<EventImage> mGridImages;
    private Long mEventId;
    /**
     * Picker button tapped while permissions were missing. onRequestPermissionsResult replays it
     * once they are granted.
     */
    private View mRequestedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#193062"));

        setContentView(R.layout.activity_event_deal);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mUser = UserLab.getUser(this, null);
        mToken = mUser.getToken();
        // A missing extra yields 0, which is then sent as the event id.
        mEventId = getIntent().getLongExtra(EVENT_DEAL_INTENT, 0);
        mImageRecycler = findViewById(R.id.event_deal_image);
        mEventEditText = findViewById(R.id.event_deal_edit);
        mMisButton = findViewById(R.id.event_deal_mis_button);
        mCompleteButton = findViewById(R.id.event_deal_complete_button);
        mPlateView = findViewById(R.id.event_deal_license);
        mPlateContainer = findViewById(R.id.event_deal_license_container);
        mImageRecycler.setLayoutManager(new GridLayoutManager(this,5));
        // Only a completed entry updates mLicenseText. deleteContent does nothing, so a later
        // partial edit leaves the last complete plate in place.
        mPlateView.setInputListener(new LicensePlateView.InputListener() {
            @Override
            public void inputComplete(String content) {
                mLicenseText = content;
            }

            @Override
            public void deleteContent() {

            }
        });
        mPlateView.setKeyboardContainerLayout(mPlateContainer);
        mPlateView.hideLastView();

        // Asks for confirmation, then sends status 10 for this event on a worker thread, because
        // updateEvent blocks on the network.
        mMisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // setCancelable(false) is the last call on the builder, so it overrides the
                    // earlier true. The dialog closes only through its buttons.
                    new AlertDialog.Builder(EventDealActivity.this)
                            .setTitle("系统提示")
                            .setMessage("确定此事件误报?")
                            .setCancelable(true)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updateEvent(mEventId,10);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).create().show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same confirmation pattern as the other button, also ending with
                    // setCancelable(false), so only the buttons close it.
                    new AlertDialog.Builder(EventDealActivity.this)
                            .setTitle("系统提示")
                            .setMessage("确定完成此事件?")
                            .setCancelable(true)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // completeEvent builds the JSON on this worker
                                                // thread and then starts a second thread for the
                                                // request itself.
                                                completeEvent();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).create().show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Called after every view and listener is set up. It fills mImageRecycler from a worker
        // thread.
        initImage();
    }

    /**
     * Blocking PUT of a JSON object holding id and status to the event update endpoint, sent with
     * the user's token, so callers must run it off the main thread. It returns nothing and does
     * not look at the response status. Failures reach the caller only as thrown exceptions.
     */
    private void updateEvent(Long eventId,Integer status) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",eventId);
        jsonObject.put("status",status);
        OkHttpClient client = new OkHttpClient();
        MediaType doc = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(doc,jsonObject.toString());
        Request request = new Request.Builder().url(ConfigFile.EVENT_UPDATE_URL).put(body).addHeader("Authorization",mToken)
                .build();
        Call call = client.newCall(request);
        String eventMessage = call.execute().body().string();

    }

    /**
     * Sends status 99 with the plate and description. OkHttp returns a Response for any HTTP
     * status, so the button is disabled only on a success status. An error status or an
     * exception, such as an I/O failure, leaves it enabled.
     */
    private void completeEvent (){
        // The JSON, including the current text of the description field, is captured before the
        // request thread starts, so edits made after that are not sent.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",mEventId);
        jsonObject.put("status", 99);
        jsonObject.put("vehicleInfo",mLicenseText);
        String text = mEventEditText.getText().toString();
        jsonObject.put("description",text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient client = new OkHttpClient();
                    MediaType doc = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(doc,jsonObject.toString());
                    Request request = new Request.Builder().url(ConfigFile.EVENT_UPLOAD).put(body).addHeader("Authorization",mToken)
                            .build();
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    String message = response.body().string();
                    if (response.isSuccessful()) runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCompleteButton.setText("已完成");
                            mCompleteButton.setEnabled(false);
                        }
                    });

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the intent that opens this screen for one event, storing the id under
     * EVENT_DEAL_INTENT.
     */
    public static Intent newIntent(Context context, Long eventId){
        Intent intent = new Intent(context,EventDealActivity.class);
        intent.putExtra(EVENT_DEAL_INTENT,eventId);
        return intent;
    }

    /**
     * Runs on a worker thread. It fetches and parses the event's image URLs from the server. It
     * then builds the grid from EventImageLab's photos plus the placeholder and hands the grid to
     * a new adapter on the UI thread. A failed fetch or parse is only printed, and the grid is
     * still built.
     */
    private void initImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String imageMessage = imageUrl(mEventId);
                    List<String> imageUrls = parseImage(imageMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every photo is copied into mGridImages in order. With 2 photos the grid holds 3
                // items and the placeholder sits at index 2.
                mEventImages = EventImageLab.getEventImages();
                mGridImages = new ArrayList<>();
                for (EventImage image : mEventImages){
                    mGridImages.add(image);
                }
                // Trailing "add image" placeholder item
                EventImage eventImage = new EventImage();
                // The placeholder bitmap comes from the add-image drawable, and this cast requires
                // that drawable to be a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_item_image_add)).getBitmap();
                eventImage.setBitmap(bitmap);
                mGridImages.add(eventImage);

                // The adapter is created and attached on the UI thread, since the RecyclerView may
                // only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = new ImageAdapter(mGridImages);
                        mImageRecycler.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking GET of the event's image list. The id is appended directly to IMAGE_URL, and the
     * raw response body is returned.
     */
    private String imageUrl(Long eventId) {
        String url = ConfigFile.IMAGE_URL + eventId;
        HttpResponse response = HttpRequest.get(url).header("Authorization",mToken).execute();
        return response.body();
    }

    /**
     * Expects a JSON object with a data array of objects that carry url. A missing array gives an
     * empty list, and entries without url are skipped. For data [{url:a},{name:b}] the result is
     * [a].
     */
    private List<String> parseImage(String imageMessage){
        JSONObject object = JSONUtil.parseObj(imageMessage);
        JSONArray jsonArray = object.getJSONArray("data");
        List<String> list = new ArrayList<>();
        if(jsonArray != null){
            for(int i=0;i<jsonArray.size();i++){
                JSONObject imageObject = jsonArray.getJSONObject(i);
                String url = imageObject.getStr("url");
                if(url != null){
                    list.add(url);
                }
            }
        }
        return list;
    }

    /**
     * Builds a fresh bottom dialog on each call and stores it in mDialog, which onClick,
     * onRequestPermissionsResult and onActivityResult later close. Its three buttons all report to
     * this activity's onClick.
     */
    private void show(View v){
        mDialog = new Dialog(this, R.style.DialogTheme);
        View inflate = LayoutInflater.from(this).inflate(R.layout.bottom_popup,null);
        Button camera = inflate.findViewById(R.id.bottom_camera);
        Button picture = inflate.findViewById(R.id.bottom_picture);
        Button cancel = inflate.findViewById(R.id.bottom_cancel);
        camera.setOnClickListener(this);
        picture.setOnClickListener(this);
        cancel.setOnClickListener(this);
        mDialog.setContentView(inflate);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // With bottom gravity, y lifts the dialog 20 pixels above the bottom edge, and the width
        // fills the screen.
        lp.y = 20;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        mDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Cancel needs no permission, the gallery storage and the camera also camera permission.
        // Both are requested together under REQUEST_PHOTO, and the result handler then repeats the
        // tapped button.
        if (v.getId() != R.id.bottom_cancel && (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || v.getId() == R.id.bottom_camera && ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)){
            mRequestedView = v;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},REQUEST_PHOTO);

        }else {
            switch (v.getId()) {
                case R.id.bottom_camera:
                    readCamera();
                    break;
                case R.id.bottom_picture:    //必须要加上data
                    // ACTION_PICK on the external images URI opens a gallery picker, and its
                    // result comes back under REQUEST_PICTURE.
                    Intent intent = new Intent(Intent.ACTION_PICK,null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_PICTURE);
                    break;
                case R.id.bottom_cancel:
                    mDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Points the camera at a file in app-private storage through a FileProvider URI. Write access
     * on that URI is granted to each activity that can handle the capture intent, because the
     * camera app runs in another package. The same file name is reused, so each capture overwrites
     * the previous one.
     */
    private void readCamera() {
        File dir = getFilesDir();
        mFile = new File(dir,"test.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(EventDealActivity.this,"com.example.sentinel.fileprovider",mFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        List<ResolveInfo> resInfoList=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent,REQUEST_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PHOTO:
                // An empty result array, as when the request is interrupted, counts as denied. The
                // camera also needs the second, camera permission.
                if (grantResults.length < 2 || grantResults[0]!= PackageManager.PERMISSION_GRANTED
                        || mRequestedView.getId() == R.id.bottom_camera && grantResults[1]!= PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "拒绝权限无法查看相册",Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                }else {
                    // Replays the original tap, which now passes the permission check and opens
                    // the camera or the gallery.
                    onClick(mRequestedView);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture or pick leaves both lists and the dialog unchanged.
        if (resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case REQUEST_PHOTO:
                // Rebuilds the same URI from mFile so the write grants given in readCamera can be
                // withdrawn.
                Uri uri = FileProvider.getUriForFile(EventDealActivity.this,"com.example.sentinel.fileprovider",mFile);
                revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.cancel();
                        // The full-size file is decoded, added to both lists, and the grid is
                        // refreshed before the upload starts. Inserting at size()-1 keeps the
                        // placeholder last: a grid of 3 items gets the photo at index 2, and the
                        // placeholder moves to index 3.
                        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath());
                        EventImage eventImage = new EventImage();
                        eventImage.setBitmap(bitmap);
                        mEventImages.add(mEventImages.size(),eventImage);
                        mGridImages.add(mGridImages.size()-1,eventImage);
                        mAdapter.notifyDataSetChanged();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                upload(eventImage, mFile);
                            }
                        }).start();
                    }
                });
                break;
            case REQUEST_PICTURE:
                // A gallery result without data is ignored, and the dialog stays open.
                if (data != null){
                    mDialog.cancel();
                    Uri picUri = data.getData();
                    try {
                        // The picked image is re-encoded by getFile into a local JPEG, and that
                        // copy is uploaded rather than the original. An exception while opening or
                        // re-encoding is printed, and the image is not added.
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(picUri));
                        File file = getFile(bitmap);
                        EventImage eventImage = new EventImage();
                        eventImage.setBitmap(bitmap);
                        mEventImages.add(mEventImages.size(),eventImage);
                        mGridImages.add(mGridImages.size()-1,eventImage);
                        mAdapter.notifyDataSetChanged();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                upload(eventImage, file);
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                break;

        }

    }

    /**
     * Uploads a photo of this event; run it off the main thread. The thumbnail is added locally
     * before the upload, so the grid shows the photo whether or not the server accepted it. The id
     * the server gives it is kept so that a delete reaches it.
     */
    private void upload(EventImage eventImage, File file) {
        try {
            // Posts eventId and the file as form fields and reads the new id from data.id in the
            // JSON reply. If the reply lacks that id or the call throws, setId is not reached.
            eventImage.setId(JSONUtil.parseObj(HttpRequest.post(ConfigFile.IMAGE_UPLOAD)
                    .form("eventId",mEventId)
                    .form("file",file)
                    .header("Authorization",mToken)
                    .execute()
                    .body()).getJSONObject("data").getLong("id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 50 and writes it to temp.jpg at the root of
     * external storage through a 100 KB buffer. Every call writes the same path, replacing the
     * previous copy.
     */
    public File getFile(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //将bitmap压缩50%后写到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        File file = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            InputStream isBm = new ByteArrayInputStream(baos.toByteArray());

            int len = 0;
            byte[] buff = new byte[1024 * 100];
            //将baos中的数据写到buff里
            while ((len = isBm.read(buff)) != -1) {
                //将内存流写到文件中
                fos.write(buff, 0, len);
            }
            //关闭流释放资源
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Adapter over the mGridImages list object itself, so changes made to that list show up after
     * notifyDataSetChanged.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder>{

        private List<EventImage> mImages;

        public ImageAdapter(List<EventImage> images){
            mImages = images;
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(EventDealActivity.this).inflate(R.layout.item_event_deal_image,parent,false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            // Only the last position gets no delete icon and opens the picker instead, which is
            // the placeholder as long as it stays last.
            EventImage image = mImages.get(position);
            Bitmap bitmap = BitmapUtil.bitmapScale(image.getBitmap(),0.1f);
            if(mImages != null && !mImages.isEmpty()){
                if (position == mImages.size()-1){
                    holder.bind(image,false,position);
                }else {
                    holder.bind(image,true,position);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mImages.size();
        }
    }

    /**
     * One grid cell: the image plus its delete icon.
     */
    private class ImageHolder extends RecyclerView.ViewHolder{

        private ImageView mImageView,mDelete;
        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.item_deal_image);
            mDelete = itemView.findViewById(R.id.item_deal_delete);
        }

        /**
         * When isvisible is true (a real photo), the delete icon shows and any picker listener
         * left over from a recycled placeholder cell is cleared. When false, the icon is hidden
         * and tapping the image opens the picker dialog.
         */
        public void bind(EventImage eventImage,boolean isvisible,int position){
            mImageView.setImageBitmap(eventImage.getBitmap());
            if (isvisible){
                mDelete.setVisibility(View.VISIBLE);
                mImageView.setOnClickListener(null);
            }else {
                mDelete.setVisibility(View.GONE);
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(v);
                    }
                });
            }

            // The delete listener is replaced on every bind, so it always refers to the image the
            // cell now shows.
            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(EventDealActivity.this)
                            .setTitle("系统提示")
                            .setMessage("确认删除照片?")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes on the server by the image's id. The placeholder is
                                    // never given an id; a new photo gets its id once uploaded.
                                    String url = ConfigFile.IMAGE_DELETE + eventImage.getId();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Only an exception stops the local removal. The
                                                // response body is not inspected, so any reply
                                                // removes the photo from the grid.
                                                HttpRequest.delete(url).header("Authorization",mToken).execute().body();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The lists backing the adapter are changed and the
                                                    // adapter notified only on the UI thread. The image
                                                    // is removed as an item, since its bind-time position
                                                    // moves when an earlier one goes.
                                                    mEventImages.remove(eventImage);
                                                    mGridImages.remove(eventImage);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });

                                        }
                                    }).start();
                                }
                            }).setNegativeButton("取消",null).setCancelable(false)
                            .create().show();
                }
            });
        }
    }
}
