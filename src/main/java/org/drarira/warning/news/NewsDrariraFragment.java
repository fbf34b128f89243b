/*
 * Shows a paged news list with pull-to-refresh and load-more, and every request goes through
 * initdata. A refresh resets the page to 1 and replaces what is shown; a load-more asks for the
 * next page and appends it. Each page that comes back is copied into a BaseNews group and added to
 * mlist, so the adapter receives groups rather than single items. newslist is a scratch buffer
 * that all requests share.
 */
package org.drarira.warning.news;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Adapter.NewsAdapterTwo;
import org.drarira.Bean.M_Bean;
import org.drarira.Bean.News;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.R;

public class NewsDrariraFragment extends BaseFragment {
	private String TAG = "NewsDrariraFragment";
	private ListView mListView;
	/**
	 * Holds one entry per loaded page, in page order. The adapter holds this same list, so it is
	 * changed in place and the adapter is then notified.
	 */
	private ArrayList<BaseNews> mlist = new ArrayList<>();
	private ArrayList<News> newslist = new ArrayList<>();
	private NewsAdapterTwo mAdapter;
	private PtrClassicFrameLayout newFrame;
	private int page=1;

	public static NewsDrariraFragment newInstance() {
		NewsDrariraFragment fragment = new NewsDrariraFragment();
		return fragment;
	}

	
	

	

	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_drarira_news, container, false);

		new LinearLayoutManager(

				getActivity());

		mListView = (ListView) root.findViewById(R.id.m_listView);
		
		newFrame=(PtrClassicFrameLayout)root.findViewById(R.id.new_frame);
		
		newFrame.setLastUpdateTimeRelateObject(this);
		
		// The first load is posted 100 ms later rather than run while the view is still being
		// created.
		newFrame.postDelayed(new Runnable(){

			@Override
			public void run() {
				
				initdata(true);
				
			}
			
			
		},100);
		
		newFrame.setPtrHandler(new PtrDefaultHandler(){

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				initdata(true);
			}

 
			
		});
		
		newFrame.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void loadMore() {
            	
            	initdata(false);
            
            }
        });
		
		

		return root;
	}

	/**
	 * flag true means refresh and false means load more. Example: with pages 1 to 3 shown, a
	 * load-more sets page to 4; if it fails, page drops back to 3, so the next attempt asks for
	 * page 4 again.
	 */
	private void initdata(final boolean flag) {

		// Emptied here so the buffer holds only the page this request fills. BaseNews copies it,
		// so groups already added are unaffected.
		newslist.clear();
		
		
		
		if (flag) {
			page = 1;
		} else {
			page = page + 1;

		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("p", page+"");
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("ps", "5");
		map.put("token",
				DRARIRAConfig.getInstance(getActivity()).getToken());

		OkHttpClientManager
				.postAsyn(
						"https://203.0.113.10/index.php/Api/News/newsList",
						map,
						new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<News>>>() {
							@Override
							public void onError(Request request, Exception e) {

								if (getActivity() == null) return; // the tab closed before the answer

								// Both pull-to-refresh and load-more end here. A failed load-more
								// also undoes its page increment.
								newFrame.refreshComplete();

								newFrame.setLoadMoreEnable(true);

								if (!flag) {

									page = page - 1;

									newFrame.loadMoreComplete(true);

									ToastShow
											.getInstance(getContext())
											.toastShow(
													getString(R.string.no_more_miss_news));
								}

							}

							@Override
							public void onResponse(
									M_Bean<ArrayList<News>> response) {

								if (getActivity() == null) return;

								// Code 10000 fills the buffer and finishes as a refresh or a
								// load-more. Code 20000 only stops both indicators and shows the
								// no-more-news toast. Any other code logs the message and, for a
								// load-more, undoes the page increment.
								switch (response.getCode()) {
								case "10000":
									
									for (News news : response.getResultCode()) {

										if (news != null) {

											newslist.add(news);

										}
									}
									if (flag) {
										LoadSuccessed();
									} else {

										LoadMoreSuccessed();
									}
									break;

								case "20000":

									newFrame.refreshComplete();

									newFrame.loadMoreComplete(true);

									ToastShow
											.getInstance(getContext())
											.toastShow(
													getString(R.string.no_more_miss_news));

									
									break;

								default:
									
									MyLog.d("加载失败",response.getMessage());
									
									if (!flag) page = page - 1;

									newFrame.refreshComplete();

									newFrame.loadMoreComplete(true);
									
									
									
									break;
								}

							}
						});

	}
	
	
	
	
	
	/**
	 * Replaces everything shown with the single group just fetched, so an empty page leaves the
	 * list empty. The adapter is created on the first success and reused after that.
	 */
	public void LoadSuccessed() {

        if ((this != null) || !isDetached()) {
        
        this.mlist.clear();
        
	     if (!newslist.isEmpty()) this.mlist.add(new BaseNews(newslist));
        
        newFrame.refreshComplete();
        
        newFrame.setLoadMoreEnable(true);
        
        if (mAdapter == null) {
			mAdapter = new NewsAdapterTwo(getActivity(),
					 this.mlist);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
        }
    }

	/**
	 * Hides the root view while the fragment's menu is not visible and shows it again when it is.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
			MyLog.w(TAG, "onResume");
		} else {
			MyLog.w(TAG, "onPause");
		}
	}

	/**
	 * Appends the fetched page as a new group after the existing ones; an empty page adds nothing.
	 */
	public void LoadMoreSuccessed() {

        if ((this != null) || !isDetached()) {

        MyLog.d(TAG, newslist.size() + ":数量");
        
        
        
		if (!newslist.isEmpty()) this.mlist.add(new BaseNews(newslist));

		newFrame.loadMoreComplete(true);
		
		if (mAdapter == null) {
			mAdapter = new NewsAdapterTwo(getActivity(),
					this.mlist);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
        }


    }
	
	

}
