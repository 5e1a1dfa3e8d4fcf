/*
 * Lets the user compose a post with a category, title, content and picked photos, and uploads it.
 * On creation the activity requests the category list, and setupViews, which wires every view and
 * listener, runs only when that response arrives. Picked photo paths come back through
 * onActivityResult into selectedPhotos, which the grid adapter shares and decodes into 200-pixel
 * thumbnails. On submit the text is checked, each photo of 200 KB or more is downsampled into a
 * temporary JPEG, and the JSON fields plus files go to the upload endpoint; a success response
 * closes the screen.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyGridView;

import cn.ralvalin.xdy.R;

import com.bigkoo.pickerview.OptionsPickerView;
import me.iwf.photopicker.PhotoPicker;

import lib.net.http.request.callback.ResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FabuAdd extends ConnectionManager {

    public View rootView;

    /**
     * Filled from the "info" extra in onCreate when present; otherwise it stays an empty map.
     */
    HashMap<String,Object> itemInfo = new HashMap<String,Object>();
    /**
     * Paths returned by the photo picker; replaced, not appended, on each result, and read by
     * submitPost.
     */
    public ArrayList<String> selectedPhotos = new ArrayList<>();
    HashMap<String, Object> cBean = new HashMap<>();
    public ImageView addPhotoView = null;
    public ArrayList<String> categories = new ArrayList<String>();
    HashMap<String, Object> rCategoryList = new HashMap<>();
    HashMap<String, Object> rCategory = new HashMap<String, Object>();
    public String selectedCategory = null;
    public MyGridView gridView;
    public PhotoAdapter photoAdapter;

    /**
     * Set to "cate" each time the category picker is opened.
     */
    public String currentKey;

    /**
     * Scales by one factor taken from the longer side, so the aspect ratio is kept: an 800x400
     * bitmap with newW 200 gets factor 0.25 and becomes 200x100. With isRecycle false, a bitmap
     * already within bounds comes back untouched; with isRecycle true even a smaller one is
     * scaled, so 100x50 would grow to 200x100.
     */
    public static Bitmap scaleBitmap(Bitmap objBitmap, int newW, int newH, boolean isRecycle) {

        float newWidth, newHeight;
        int w = objBitmap.getWidth();
        int h = objBitmap.getHeight();
        if (!isRecycle && h <= newH && w <= newW) {
            return objBitmap;
        }

        // one scale for both sides, taken from the longer side
        if (h > w) {

            newHeight = (float) newH / h;

            newWidth = newHeight;

        } else {

            newWidth = (float) newW / w;

            newHeight = newWidth;

        }
        Bitmap dstBitmap = null;
        try {
            // Width and height are truncated to whole pixels by intValue, so 0.25 * 401 gives 100.
            dstBitmap = Bitmap.createScaledBitmap(objBitmap,
                    new Float(w * newWidth).intValue(), new Float(h
                            * newHeight).intValue(), true);
        } catch (Throwable e) {
        }

        // The source is recycled whenever a different object came back, including null when
        // createScaledBitmap threw, so callers must use only the returned bitmap.
        if (dstBitmap != objBitmap) {
            objBitmap.recycle();
        }

        return dstBitmap;

    }

    /**
     * Copies the whole of src into dst through file channels; IOExceptions are printed rather than
     * thrown, so the caller gets no signal when the copy fails.
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Both channels are closed here even after a failed transfer.
            try{
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
            catch (IOException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the file to upload for the picture at path; files under 200 KB come back as they
     * are. Larger ones are decoded with an inSampleSize near the square root of the size ratio,
     * since sampling shrinks both sides and so the pixel count by its square: an 819200-byte file
     * gives a ratio of 4, a of 2 and be of (int)(2.5) = 2.
     */
    public static File compressImageFile(String path) {

        long outfilelenL = 204800; // 200 KB
        File inputfile = new File(path);
        long inputfilelen = inputfile.length();
        Log.d("outputfilelen",String.valueOf(inputfile.length()));
        if (inputfilelen < outfilelenL ) {

        }
        else {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options); // 此时返回的bitmap为null

            int be = 1; // be=1表示不缩放
            int h = options.outHeight; // 获得高
            int w = options.outWidth; // 宽
            double a = Math.sqrt((double)((float)inputfilelen / (float)outfilelenL) );

            options.outHeight = (int)(h / a);
            options.outWidth = (int)(w / a);
            // Rounds a to the nearest whole number; as a is at least 1 here, any a below 1.5 gives
            // 1, which means no subsampling.
            be = (int) (a + 0.5 );
            options.inSampleSize = be; // 设置缩放比例
            // 重新读入图片，注意标志位设置false
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return inputfile; // not decodable: the picked file goes up as it is
            }

            // The compressed JPEG goes to a temporary file, so the picked photo stays as it is.
            File outputfile = new File(path);
            try {
                // If creating or writing the temp file throws, the error is only printed and
                // outputfile keeps whatever it held at that point.
                outputfile = File.createTempFile("fabu", ".jpg");
                FileOutputStream fos = new FileOutputStream(outputfile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("outputfilelen",String.valueOf(outputfile.length()));

            // The bitmap decoded just above is recycled here and the temp file becomes the result.
            if(!bitmap.isRecycled())
            {
                bitmap.recycle();// 释放资源
                inputfile = outputfile;
            }
            else{
                inputfile = new File(path);
                copyFile(outputfile,inputfile);
            }
       }
        return inputfile;
    }

    /**
     * Views are not wired here; loadCategories calls setupViews once the category response
     * arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_fabu_add, null);
        setContentView(rootView);

        Intent intent = getIntent();
        if (!intent.equals(null)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("info")) {
                    // The cast assumes the sender put a HashMap under "info".
                    itemInfo = (HashMap<String,Object>) bundle.getSerializable("info");
                }
            }
        }
        loadCategories();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Posts an empty JSON object, "{}", to user/getcate. The callback dismisses the inherited
     * loading dialog, refills categories from the response's fabu_cate array and then runs
     * setupViews, even when parsing failed, leaving the picker with whatever entries were added
     * before the failure.
     */
    public final void loadCategories() {

        JSONStringer mJson2 = new JSONStringer();
        try {
            mJson2.object();

            mJson2.endObject();
            Log.i("mJson2.toString()", mJson2.toString());
            post(mJson2.toString(), "user/getcate", new ResponseCallback() {
                public void onResponse(String response) {

                    if (loadingDialog != null
                            && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    Log.i("response", response);
                    try {
                        categories.clear();
                        JSONObject jObject = new JSONObject(response);
                        String value;
                        try {
                            // categories is cleared above, so each response adds its entries
                            // to it. If "fabu_cate" is missing, the exception is logged and the
                            // list stays empty.
                            for (int i = 0; i < jObject.getJSONArray("fabu_cate")
                                    .length(); i++) {

                                value = jObject.getJSONArray("fabu_cate")
                                        .getString(i);
                                categories.add(value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // setupViews touches views, so it is posted to the UI thread rather than run
                    // inside the callback.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setupViews();
                        }
                    });
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            // other request errors are ignored
        }

    }

    /**
     * Wires the title bar, the submit button, the photo picker button, the category picker and the
     * photo grid. It runs after categories is filled, because the picker is handed that list.
     */
    public final void setupViews() {
        ((TextView) rootView.findViewById(R.id.tv_title)).setText("发布信息");

        Button mBackButton = (Button) rootView.findViewById(R.id.bn_action_left);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                finish();
            }
        });

        TextView submitButton = (TextView) findViewById(R.id.bn_action_right);
        submitButton.setText("提交");
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setClickable(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                submitPost();
            }

        });

        addPhotoView = (ImageView) findViewById(R.id.addphoto);
        addPhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                PhotoPicker.PhotoPickerBuilder pickerBuilder = PhotoPicker.builder();
                // At most nine photos can be picked; the chosen paths arrive in onActivityResult.
                pickerBuilder.setPhotoCount(9);
                pickerBuilder.start(FabuAdd.this);

            }
        });

        final OptionsPickerView pvNoLinkOptions = new OptionsPickerView<String>(this);
        pvNoLinkOptions.setCancelText("取消");
        pvNoLinkOptions.setSubmitText("确定");
        pvNoLinkOptions.setTitle("选择");
        pvNoLinkOptions.setPicker(categories);
        pvNoLinkOptions.setCyclic(false);
        pvNoLinkOptions.setSelectOptions(0);
        // Only the first index is used; it indexes categories, and its text becomes the selected
        // category that submitPost sends.
        pvNoLinkOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                //返回的分别是三个级别的选中位置
                TextView POselected = findViewById(R.id.selected_cat);
                POselected.setText(categories.get(options1));
            }
        });

        findViewById(R.id.selected_cat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentKey = "cate";
                        // The list is handed to the picker again on every open, just before it is
                        // shown.
                        pvNoLinkOptions.setPicker(categories);
                        pvNoLinkOptions.show();
                    }
                });

        gridView =findViewById(R.id.GridView);
        // The adapter starts with an empty list until a photo result arrives.
        photoAdapter = new PhotoAdapter(this);
        gridView.setAdapter(photoAdapter);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Only RESULT_OK with request code PhotoPicker.REQUEST_CODE or 666 is handled. The adapter
     * receives the same list object as selectedPhotos, not a copy.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666)) {

            if (data != null) {
            selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            Log.i("photos", selectedPhotos.toString());
                photoAdapter.setPhotos(selectedPhotos);
                // Redraws the grid; getView decodes every visible path anew.
                photoAdapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * Requires a category, plus a title and content of at least 4 characters each; a 3-character
     * title is rejected. Picked photo files are compressed into temporary copies on the calling
     * thread before upload.
     */
    public final void submitPost() {


        TextView cateT = (TextView) findViewById(R.id.selected_cat);
        if((cateT.getText() ).toString().length() < 1){
            ToastUtil.show(FabuAdd.this, "请选择分类");
            return;
        }

        EditText title = (EditText) findViewById(R.id.title);
        if(title.getText().toString().length() < 4){
            ToastUtil.show(FabuAdd.this, "请填写发布标题");
            return;
        }
        EditText content = (EditText) findViewById(R.id.content);
        if(content.getText().toString().length() < 4){
            ToastUtil.show(FabuAdd.this, "请填写发布内容");
            return;
        }

        JSONStringer mJson2 = new JSONStringer();
        try {
            mJson2.object();
            // All three values are sent as strings; the category is the displayed text, not an
            // index.
            mJson2.key("cate").value(cateT.getText().toString() + "");
            mJson2.key("title").value(title.getText().toString() + "");
            mJson2.key("content").value(content.getText().toString() + "");
            mJson2.endObject();

            ArrayList<File> pics = new ArrayList<>();

            if(selectedPhotos != null){
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    // The index check caps uploads at ten files, while the picker itself allows at
                    // most nine.
                    if(i < 10){
                        File outputfile = compressImageFile(selectedPhotos.get(i));
                        // Null or missing results are skipped, so pics can be shorter than
                        // selectedPhotos.
                        if(outputfile != null && outputfile.exists()){
                            pics.add(outputfile);
                        }
                    }
                }
            }
            Log.e("----mJson21.toString()", mJson2.toString());
            // Sends the JSON fields together with the compressed files to user/fabu.
            uploadRequest(mJson2.toString(), "user/fabu", pics,new ResponseCallback() {
                public void onResponse(String response) {
                    Log.e("----mJson22.toString()", "" + response);
                    if (loadingDialog != null
                            && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Log.i("response", response);

                    try {
                        JSONObject bodyJson = new JSONObject(response);
                        // Success needs result equal to "success": its toast and finish are posted
                        // to the UI thread, while the msg toast for any other result is shown from
                        // the callback's own thread.
                        if (bodyJson.getString("result").equals("success")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.show(FabuAdd.this,"信息已提交，正在等待审核");
                                    finish();
                                }
                            });

                        } else {
                            ToastUtil.show(FabuAdd.this,bodyJson.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Exception e) {
                    // Called when the request fails; the user gets a toast and no retry is made.
                    ToastUtil.show(FabuAdd.this, "发布失败，请重试");
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            // Any other exception while building or sending the request shows the same failure
            // toast.
            ToastUtil.show(FabuAdd.this, "发布失败，请重试");
        }

    }

    /**
     * Makes a grid thumbnail: decodes at a quarter of each side in RGB_565, two bytes per pixel,
     * then scaleBitmap fits the longer side to 200 pixels and recycles the intermediate. On any
     * exception the stack trace is printed and mbitmap is returned as it stands, null if decoding
     * failed.
     */
    public Bitmap loadBitmap(final String imageUrl){
        Bitmap mbitmap = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inScaled = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inDither = true;
            opts.inPreferredConfig=Bitmap.Config.RGB_565;
            opts.inSampleSize = 4;

            FileInputStream is = new FileInputStream(imageUrl);
            mbitmap = BitmapFactory.decodeStream(is,null,opts);
            is.close();
            mbitmap = scaleBitmap(mbitmap, 200,200, true);
        }catch(Exception e){
            e.printStackTrace();
        }
        return mbitmap;
    }

    /**
     * The Class ViewHolder.
     */
    class ViewHolder {



        /** The image. */
        ImageView image;


    }

    /**
     * Shows one thumbnail per path in photos; getCount treats a null list as empty.
     */
    public class PhotoAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public ArrayList<String> photos = new ArrayList<String>();

        /**
         * Instantiates a new picture adapter.
         *
         * @param context
         *            the context
         */
        public PhotoAdapter(Context context) {

            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setPhotos(ArrayList<String> _photos) {
            photos = _photos;
        }

        @Override
        public int getCount() {
            if(photos == null)
                return 0;
            else
                return photos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the path.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on each call and never attached to the view, so findViewById
            // runs every time.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.iview, null);

            }
            // Get picture
            holder.image = ((ImageView) convertView.findViewById(R.id.gritem_picture));


            String path = photos.get(position);
            Log.d("cBean1",path);
            // Decoding happens synchronously on every getView call with no caching, so scrolling
            // back re-reads the file.
            Bitmap bitmap = loadBitmap(path);
            holder.image.setImageBitmap(bitmap);
            return convertView;
        }


    };
}
