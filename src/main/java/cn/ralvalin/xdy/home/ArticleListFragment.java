/*
 * Shows a pull-to-refresh list of articles fetched page by page from the "fabu/getlist" endpoint,
 * and opens a detail screen for a tapped row or an add screen from the title bar. A load posts
 * limit and offset as JSON, and the response array becomes a list of maps. The callback raises the
 * static shouldRefresh count and sends the page to the fragment's MessageHandler as what=1 for
 * offset 0 or what=2 otherwise. handleResult then replaces or extends articles, which the adapter
 * holds by reference, and stops the matching refresh animation. Every resume and every pull-down
 * reloads the first 20 rows.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.home.widget.SwipeLayoutSecond;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import com.andview.refreshview.XRefreshView;

import lib.net.http.request.callback.ResponseCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.lib.core.util.JsonUtils;
import app.lib.core.util.LabelCount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class ArticleListFragment extends AbstractSimpleLazyLifeCycleFragment {

    /**
     * A single connection manager is shared by all instances of this fragment.
     */
    public static ConnectionManager connectionManager = new ConnectionManager();
    public Context context;
    public MyListView listView;
    public ArticleListFragment.ArticleAdapter adapter;
    /**
     * Rows requested per call; onResume and onRefresh replace the default of 10 with 20 before
     * loading, and load-more steps offset by 20 to match.
     */
    public int pageSize = 10;
    /**
     * Row index that the next request starts at; loadArticles copies it when sending, so a later
     * change does not alter how that response is handled.
     */
    public int offset = 0;
    public XRefreshView refreshView;

    /**
     * The rows on screen; after setItems the adapter reads this same list object.
     */
    public ArrayList<HashMap<String, Object>> articles = new ArrayList<>();
    /**
     * Page from the latest response, held until handleResult copies it into articles and clears
     * it.
     */
    public ArrayList<HashMap<String, Object>> pendingArticles = new ArrayList<>();
    /**
     * This count is static and shared by all instances. A response adds one, and each handled
     * message takes one away, so every response that lands is handled once.
     */
    public static int shouldRefresh = 0;
    /**
     * loadArticles reaches this handler through getHandler to pass each parsed page to
     * handleResult.
     */
    public final MessageHandler handler = new MessageHandler(this);

    public static class MessageHandler extends Handler {
        /**
         * Held weakly, so a queued message does not keep the fragment reachable; once the fragment
         * is collected, messages are dropped and the count is not lowered.
         */
        public final WeakReference<ArticleListFragment> fragmentRef;

        public MessageHandler(ArticleListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticleListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The count is read and lowered together. A message with no response behind it
                // is ignored.
                fragment.handleResult(msg, isShouldRefresh());
                setShouldRefresh(false);
            }
        }
    }

    /**
     * what=1 replaces the shown list and what=2 appends to it, with the page in msg.obj. Both do
     * nothing when shouldRefresh is false.
     */
    public void handleResult(Message msg, boolean shouldRefresh) {
        // msg.obj is stored even when shouldRefresh is false and nothing is applied.
        pendingArticles = (ArrayList<HashMap<String, Object>>) msg.obj;
        if (msg.what == 1 && shouldRefresh) {
            articles.clear();
            articles.addAll(pendingArticles);
            adapter.setItems(articles);
            adapter.notifyDataSetChanged();
            // addAll has already copied the elements into articles, so emptying the delivered list
            // leaves the shown rows intact.
            pendingArticles.clear();
            refreshView.stopRefresh();
        } else if (msg.what == 2 && shouldRefresh) {
            // An empty page still refreshes the adapter and stops the load-more animation.
            if (pendingArticles.size() != 0) {
                articles.addAll(pendingArticles);
                pendingArticles.clear();
            }
            adapter.setItems(articles);
            adapter.notifyDataSetChanged();
            refreshView.stopLoadMore();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_article_list;
    }

    @Override
    public void initView(View view) {
        // The title bar hides its back icon and shows the add icon, which opens FabuAdd.
        view.findViewById(R.id.back_icon).setVisibility(View.GONE);
        TextView title = (TextView) view.findViewById(R.id.artile_title);
        title.setText("农闲");
        TextView addicon = (TextView) view.findViewById(R.id.addicon);
        addicon.setVisibility(View.VISIBLE);
        addicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getFragmentContext(ArticleListFragment.this), FabuAdd.class);
                startActivity(intent);
            }
        });

        listView = view.findViewById(R.id.article_listview);
        // context is set in onAttach, which runs before the view is created, so the adapter
        // receives it here.
        adapter = new ArticleAdapter(context);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        refreshView = view.findViewById(R.id.customer_xrefreshview);
        refreshView.setPullLoadEnable(true);
        refreshView.setPinnedTime(500);
        refreshView.setAutoLoadMore(false);
        refreshView.setMoveForHorizontal(true);
        refreshView.setScrollBackDuration(300);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                // 下拉刷新
                offset = 0;
                pageSize = 20;
                // Offset 0 makes the response a what=1 message, which replaces the list.
                triggerLoad(ArticleListFragment.this);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // 上拉加载更多
                offset += 20;
                // Example: after a refresh, offset goes from 0 to 20, so the request asks for rows
                // 20 to 39 and the response is appended as what=2.
                triggerLoad(ArticleListFragment.this);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes articles directly, because that is the list the adapter shows.
                HashMap<String, Object> info = articles.get(position);
                Intent intent = new Intent();
                intent.setClass(ArticleListFragment.this.getFragmentContext(ArticleListFragment.this), FabuDetail.class);
                Bundle bundle = new Bundle();
                // The row's map goes to FabuDetail under the "info" key.
                bundle.putSerializable("info", info);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    public class ArticleAdapter extends BaseAdapter implements SwipeLayoutSecond.OnSwipeStateChangeListener {
        public Context context;
        public ArrayList<HashMap<String, Object>> items;

        public ArticleAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // items stays null until the first handleResult, so the list shows no rows until then.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.article_list_item, null);
            }
            HashMap<String, Object> item = items.get(position);
            // A new holder is built on every call and looks the views up again, since none is
            // stored on the row.
            final ViewHolder holder = new ViewHolder(convertView);
            // A reused row drops the images of the article it showed before.
            holder.imageView1.setImageDrawable(null);
            holder.imageView2.setImageDrawable(null);
            holder.imageView3.setImageDrawable(null);
            holder.titleView.setText("[热门]" + item.get("title"));
            // The first URL loads at 800x600 and the next two at 400x300. For "a|b", the third
            // view stays empty, and entries past the third are ignored.
            if (item.get("images").toString().contains("|")) {
                String[] divide = item.get("images").toString().split("\\|");
                // Multiple image URLs are separated by '|'
                RequestBuilder<Drawable> request;
                request = Glide.with(getFragmentContext(ArticleListFragment.this)).load(divide[0]);
                request.override(800, 600);
                request.into(holder.imageView1);
                // String.split drops trailing empty parts, so "a|" yields one entry and only the
                // first view gets an image.
                if (divide.length > 1) {
                    request = Glide.with(getFragmentContext(ArticleListFragment.this)).load(divide[1]);
                    request.override(400, 300);
                    request.into(holder.imageView2);
                }
                if (divide.length > 2) {
                    request = Glide.with(getFragmentContext(ArticleListFragment.this)).load(divide[2]);
                    request.override(400, 300);
                    request.into(holder.imageView3);
                }
            } else if (!item.get("images").toString().equals("")) {
                RequestBuilder<Drawable> request;
                request = Glide.with(getFragmentContext(ArticleListFragment.this)).load(item.get("images").toString());
                request.into(holder.imageView1);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public ImageView imageView1;
            public ImageView imageView2;
            public ImageView imageView3;

            public ViewHolder(View convertView) {
                titleView = convertView.findViewById(R.id.article_title);
                imageView1 = convertView.findViewById(R.id.image_1);
                imageView2 = convertView.findViewById(R.id.image_2);
                imageView3 = convertView.findViewById(R.id.image_3);
            }
        }
    }

    /**
     * Receives LabelCount events on the main thread while the fragment is registered between
     * onAttach and onDetach; the event is not used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(LabelCount event) {
    }

    public final void loadArticles() {
        // Example: with offset 20 and pageSize 20, the body is {"limit":20,"offset":20}.
        JSONStringer mJson1 = new JSONStringer();
        try {
            mJson1.object();
            mJson1.key("limit").value(pageSize);
            mJson1.key("offset").value(offset);
            mJson1.endObject();
            Log.e("----mJson2.toString()vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv", mJson1.toString());
            // Copied now because onLoadMore or onResume may change offset before the response
            // arrives.
            final int requestOffset = offset;
            connectionManager.post(mJson1.toString(), "fabu/getlist", new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    Log.e("----", "rrr:" + response);
                    try {
                        // If parsing fails, the shown list stays and only the refresh view stops.
                        pendingArticles = new ArrayList<>();
                        // A response that is not a JSON array throws here and goes to the catch
                        // below.
                        JSONArray JsonArr = new JSONArray(response);
                        pendingArticles = JsonUtils.toMapList(JsonArr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                        return;
                    }
                    // This must be counted before the message is sent, or handleResult ignores the
                    // result.
                    ArticleListFragment.setShouldRefresh(true);
                    // The offset is the one the request was sent with; the page goes with the message.
                    if (requestOffset == 0)
                        getHandler(ArticleListFragment.this).obtainMessage(1, pendingArticles).sendToTarget();
                    else
                        getHandler(ArticleListFragment.this).obtainMessage(2, pendingArticles).sendToTarget();
                }
            });
        } catch (JSONException e) {
            // Failures on this path are only logged; the refresh view is not stopped.
            Log.e("----", "rrr:77777");
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception is logged without its stack trace.
            Log.e("----", "rrr:88888");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // onDetach unregisters, so each attach registers the fragment once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }


    public static Context getFragmentContext(ArticleListFragment fragment) {
        // Null until onAttach has run.
        return fragment.context;
    }

    public static void triggerLoad(ArticleListFragment fragment) {
        fragment.loadArticles();
    }

    public static boolean isShouldRefresh() {
        // True while at least one delivered response is waiting to be handled.
        return shouldRefresh > 0;
    }

    /** true counts one more response waiting to be handled, false one handled. */
    public static boolean setShouldRefresh(boolean shouldRefresh) {
        // Example: two responses land before either message is handled, so the count goes 0, 1, 2;
        // each message then sees true and lowers it to 1, then 0. A message arriving at 0 sees
        // false, and Math.max keeps the count at 0.
        ArticleListFragment.shouldRefresh = Math.max(0, ArticleListFragment.shouldRefresh + (shouldRefresh ? 1 : -1));
        return isShouldRefresh();
    }

    public static MessageHandler getHandler(ArticleListFragment fragment) {
        return fragment.handler;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts over from the first 20 rows, and that response replaces the list as
        // what=1.
        offset = 0;
        pageSize = 20;
        loadArticles();
    }
}
