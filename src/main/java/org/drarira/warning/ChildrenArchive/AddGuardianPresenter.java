/*
 * Sends the guardian requests for one child: adding a guardian by phone, deleting or moving a
 * custody relation, and reloading the child's custody list. Each request posts the same credential
 * and the DRARIRAConfig token along with the child id read from the view. Each response is judged
 * by the code "10000". A successful move triggers getCustody, whose result replaces
 * custodyArrayList and reaches the view through MoveSuccessed, so the screen is refreshed by a
 * second request rather than by editing the list locally.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.Children;
import org.drarira.Bean.Custody;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.R;

public class AddGuardianPresenter
{
	private AddGuardianView mView;
	private DRARIRAConfig drariraConfig;
    private String TAG = "AddGuardianPresenter";
	/**
	 * Last custody list received in getCustody; nothing else assigns it.
	 */
	private ArrayList<Custody> custodyArrayList;
	public AddGuardianPresenter(AddGuardianView mview, Context context)
	{
		this.mView = mview;
		this.drariraConfig = DRARIRAConfig.getInstance(context);
	}

	/**
	 * The phone must pass GeneralUtil.isPhoneNum; otherwise the view shows the format error and no
	 * request is made.
	 */
	public void addGuardian()
	{
		String cid = mView.getCid();
		String tla = mView.getPhone();
		MyLog.d(TAG, "手机号："+tla);
		if (!GeneralUtil.isPhoneNum(tla))
		{
			mView.ShowSome(R.string.phone_type_error);
		}
		else
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("ccserm", "YOUR_CCSERM_KEY");
			map.put("token",drariraConfig.getToken());
			map.put("tla", tla);
			map.put("cid", cid);
			OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/childmessage", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>()
			{

				@Override
				public void onError(Request request, Exception e)
				{

				}

				@Override
				public void onResponse(M_Bean<String> response)
				{
					// Code "10000" reports success; any other code hands the server message to
					// AddFaided.
					if (response.getCode().equals("10000"))
					{
						mView.AddSuccessed();
					}
					else
					{
						mView.AddFaided(response.getMessage());
					}
				}
			});
		}

	}
	/**
	 * 解除监护关系
	 * @param uid
	 */
	public void deleteCustody(String uid) {
		// uid names the guardian and chldid the child; on success the message is shown first, then
		// the view drops the row it recorded.
		String cid = mView.getCid();
		Map<String, String> map = new HashMap<String, String>();
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("token",drariraConfig.getToken());
		map.put("uid", uid);
		map.put("chldid", cid);
		OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/delCustody", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>()
		{

			@Override
			public void onError(Request request, Exception e)
			{

			}

			@Override
			public void onResponse(M_Bean<String> response)
			{
				if (response.getCode().equals("10000"))
				{
					mView.ShowResponse(response.getMessage());
					mView.DeleteSuccessed();
					
				}
				else
				{
					mView.ShowResponse(response.getMessage());
				}
			}
		});
	}
	/**
	 * Posts the same fields as deleteCustody; on success it reloads the whole list through
	 * getCustody instead of changing the local list.
	 */
	public void moveCustody(String uid) {
		String cid = mView.getCid();
		Map<String, String> map = new HashMap<String, String>();
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("token",drariraConfig.getToken());
		map.put("uid", uid);
		map.put("chldid", cid);
		MyLog.d(TAG, uid+"小孩："+cid);
		OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/moveCustody", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>()
		{

			@Override
			public void onError(Request request, Exception e)
			{

			}

			@Override
			public void onResponse(M_Bean<String> response)
			{
				if (response.getCode().equals("10000"))
				{
					mView.ShowResponse(response.getMessage());
					//转移监护关系成功之后重新加载监护关系
					getCustody();
				}
				else
				{
					mView.ShowResponse(response.getMessage());
				}
			}
		});
	}
	/**
	 * 刷新监护关系
	 */
	public void getCustody() {
		// Fetches the child record by chldid and keeps its custody list only on code "10000";
		// other codes leave the view's current list as it is.
		String cid = mView.getCid();
		Map<String, String> map = new HashMap<String, String>();
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("token",drariraConfig.getToken());
		map.put("chldid", cid);
		OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/chldMessage", map, new OkHttpClientManager.ResultCallback<M_Bean<Children>>()
		{

			@Override
			public void onError(Request request, Exception e)
			{

			}

			@Override
			public void onResponse(M_Bean<Children> response)
			{
				if (response.getCode().equals("10000"))
				{
					custodyArrayList = response.getResultCode().getCustody();
					mView.MoveSuccessed(custodyArrayList);
				}
			}
		});
	}
}
