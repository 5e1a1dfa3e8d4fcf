/*
 * Shows one post passed in the "info" extra: its title, its "describe" text and its pictures.
 * setupViews, called from onCreate, splits the "images" value into imageItems and inflates one
 * item view per entry into imagesLayout, where Glide loads each URL.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cn.ralvalin.xdy.tools.ConnectionManager;

import cn.ralvalin.xdy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FabuDetail extends ConnectionManager {
    public View rootView;
    /**
     * Used as the Glide context; it is the activity itself.
     */
    public Context context = this;

    /**
     * Replaced by the "info" extra when present; setupViews reads its images, title and describe
     * keys.
     */
    public HashMap<String,Object> detailInfo = new HashMap<String,Object>();
    /**
     * One map per picture, under key "image", filled by setupViews.
     */
    public ArrayList<HashMap<String,Object>> imageItems = new ArrayList<>();
    HashMap<String,Object> imagesMap = new HashMap<String, Object>();
    public ListView imageListView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = LayoutInflater.from(this).inflate(R.layout.activity_fabu_detail, null);
        setContentView(rootView);

        Intent intent = getIntent();
        if (!intent.equals(null)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("info")) {
                    detailInfo = (HashMap<String,Object>) bundle.getSerializable("info");
                }
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setupViews();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void onDestroy() {
        super.onDestroy();

    }

    public final void setupViews(){
        ((TextView) rootView.findViewById(R.id.tv_title)).setText("详情");
        Button mBackButton = (Button) rootView.findViewById(R.id.bn_action_left);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                finish();
            }

        });

        // "images" holds one URL or several joined with '|'
        if (detailInfo.get("images").toString().contains("|")) {
            String images = detailInfo.get("images").toString();
            // The bar is escaped because split takes a regex, and a bare | would match the empty
            // string; split also drops trailing empty pieces, so "a.jpg|b.jpg|" gives two entries.
            String[] as = images.split("\\|");
            for (int i = 0;i < as.length;i++) {
                HashMap<String,Object> itemMap = new HashMap<String,Object>();
                itemMap.put("image",as[i]);
                imageItems.add(itemMap);
            }
        }else{
            // Without a bar, the whole value becomes a single entry.
            String images = detailInfo.get("images").toString();
            HashMap<String,Object> itemMap = new HashMap<String,Object>();
            itemMap.put("image",images);
            imageItems.add(itemMap);
        }

        ((TextView) rootView.findViewById(R.id.title)).setText(""+detailInfo.get("title").toString());
        ((TextView) rootView.findViewById(R.id.content)).setText(""+detailInfo.get("describe").toString());

        // The list view gets only a click listener here and no adapter; pictures go into
        // imagesLayout instead.
        imageListView = (ListView) rootView.findViewById(R.id.listView1);
        imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // item clicks are not handled
            }
        });

        LinearLayout imagesLayout = (LinearLayout)rootView.findViewById(R.id.imagesLayout);
        // Existing children of the layout are removed before the pictures are added.
        imagesLayout.removeAllViews();
        for (int i = 0;i < imageItems.size();i++){
            HashMap<String,Object> itemMap = imageItems.get(i);
            View view = View.inflate(mContext,R.layout.item_fabu_detail_image,null);
            ImageView imageView = (ImageView) view.findViewById(R.id.mainpic);
            // Glide loads each URL in the background and sets it into that item's ImageView.
            Glide.with(context)
                    .load(itemMap.get("image").toString())
                    .into(imageView);
            imagesLayout.addView(view);
        }

    }
}
