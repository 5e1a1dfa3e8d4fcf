/*
 * Feeds a RecyclerView with at most nine cells: one per photo path, plus a trailing add cell while
 * fewer than nine paths are held. getItemViewType chooses the layout that onCreateViewHolder
 * inflates, and onBindViewHolder loads only photo cells, through Glide, from the file at each
 * path. No constructor fills inflater, context or photoPaths, so all three must be assigned before
 * the adapter is attached.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.ralvalin.xdy.R;

import com.bumptech.glide.request.RequestOptions;

import me.iwf.photopicker.utils.AndroidLifecycleUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    public LayoutInflater inflater;
    public Context context;
    public ArrayList<String> photoPaths;


    @Override
    public int getItemCount() {

        // The extra slot is the add cell. With 3 paths the count is 4; with 9 or more paths it is
        // capped at 9, so no add cell is shown.
        int count = photoPaths.size() + 1;
        if (count > 9) {
            return 9;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just after the last photo becomes the add cell, and never at position 9.
        // With 3 paths, position 3 gives 1 and positions 0 to 2 give 2.
        return (position == photoPaths.size() && position != 9) ? 1 : 2; //1 列表末尾的附加项   2 照片
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        // Add cells (type 1) get no binding and keep their layout as inflated.
        if (viewType == 2) {
            final Uri imgUri = Uri.fromFile(new File(photoPaths.get(position)));

            // The load is skipped when canLoadImage rejects the context of the holder's image
            // view.
            if (AndroidLifecycleUtils.canLoadImage(PhotoViewHolder.getImageView(holder).getContext())) {

                RequestOptions options = new RequestOptions();
                options.centerCrop()
                        .placeholder(R.mipmap.icon_logo)
                        .error(R.mipmap.default_img);

                // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads.
                // The placeholder shows before loading and the error image shows if it fails.
                com.bumptech.glide.Glide.with(context)
                        .load(imgUri)
                        .apply(options)
                        .thumbnail(0.1f)
                        .into(PhotoViewHolder.getImageView(holder));
            }
        }

    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // getItemViewType returns only 1 or 2, so these two cases cover every layout this adapter
        // asks for.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.item_photo_browser_add, parent, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.image_show_item, parent, false);
                break;
        }
        return new PhotoViewHolder(view);
    }


    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public View placeholderView;

        public PhotoViewHolder(View view) {
            super(view);
            // findViewById returns null when the inflated layout has no view with that id, which
            // is why placeholderView is checked before use.
            imageView = view.findViewById(R.id.iv_image);
            placeholderView = view.findViewById(R.id.placeholderView);
            if (placeholderView != null)
                placeholderView.setVisibility(View.GONE);
        }

        public static ImageView getImageView(PhotoViewHolder viewHolder) {
            return viewHolder.imageView;
        }

    }

}
