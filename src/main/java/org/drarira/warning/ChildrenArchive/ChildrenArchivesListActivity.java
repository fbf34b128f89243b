/*
 * Lists the user's child archives with pull-to-refresh, and routes each tap by the mode held in
 * target. ChildrenArchivesListPresenter loads, deletes and looks up archives and calls back
 * through ChildrenArchivesListView; the activity only builds dialogs and starts other screens.
 * When target is "2", the list is used to pick a child for a new alert; otherwise a tap opens the
 * archive detail. In both modes, an archive not yet accepted first asks whether the user will
 * become its guardian. The list reloads on pull, after an archive is added, and on a
 * ChildrenListEvent.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.drarira.Adapter.ArchiveListAdapter;
import org.drarira.Bean.ChildrenArchive;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.ToastShow;
import org.drarira.event.ChildrenListEvent;
import org.drarira.warning.AlertManger.SendNewAlertActivity;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.drarira.warning.person.RealNameAcitivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChildrenArchivesListActivity extends BaseActivity implements ChildrenArchivesListView,AdapterView.OnItemClickListener,View.OnClickListener
{

	private ListView mArchiveList;
	private ArchiveListAdapter mAdapter;
	private ChildrenArchivesListPresenter mPresenter;
	private SwipeRefreshLayout mSwipRefreshLy;
	public static final String TAG = "ChArchives";
	private View footview;
	private DRARIRAConfig drariraConfig;
	/**
	 * Request codes tell onActivityResult which started screen has returned.
	 */
	private static final int ADD_CHILD_ARCHIVE = 8193;
	private static final int REQ_DEATIL_NEED_REFRESH = 8194;
	/**
	 * Mode read from the intent extra keyed by TAG; "2" selects alert sending. It is compared with
	 * equals, so the extra must be present.
	 */
	private String target;
	private TextView back;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_children_archives_list);
		getSupportActionBar();
		drariraConfig = DRARIRAConfig.getInstance(this);
		target = getIntent().getStringExtra(TAG);
		// Registered here and unregistered in onDestroy, so events reach the activity only while
		// it exists.
		EventBus.getDefault().register(this);
		mSwipRefreshLy = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
		mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				MyLog.d(TAG, "开始刷新");
				// A pull reload passes true, as the first load in onCreate does.
				mPresenter.doLoadArchiveList(true);
			}
		});
		mPresenter = new ChildrenArchivesListPresenter(this, this);
		mArchiveList = (ListView) findViewById(R.id.archive_list);
		back = (TextView) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		mArchiveList.setOnItemClickListener(this);
		mArchiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				//弹出对话框
				//删除该档案
				new AlertDialog.Builder(ChildrenArchivesListActivity.this).setTitle("提示")
				.setMessage("您确定要删除该档案吗？").
				setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the row position is passed; the presenter finds the archive it
						// belongs to.
						mPresenter.doDeleteChildren(position);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
				return true;
			}
		});
		// Footer row that adds an archive or starts an alert; it is attached only when the first
		// list arrives in loadArchivesList.
		footview = View.inflate(this, R.layout.archive_list_item_footer, null);
		footview.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MyLog.d(TAG, target);
				//当把本页面当做发送新警报来进入的时候跳转到发送新警报的界面
				if (target.equals("2")) {
					Intent intent = new Intent(ChildrenArchivesListActivity.this, SendNewAlertActivity.class);
					startActivity(intent);
				}else
				if (drariraConfig.getIsAuthed())
				{
					Intent intent = new Intent(ChildrenArchivesListActivity.this, AddChildrenArchivesActivity.class);
					// Started for a result so that ADD_CHILD_ARCHIVE with RESULT_OK reloads the
					// list.
					startActivityForResult(intent, ADD_CHILD_ARCHIVE);
				}
				else
				{
					new AlertDialog.Builder(ChildrenArchivesListActivity.this).setTitle("提示").setMessage("您的账号尚未认证，现在去认证吗？").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(ChildrenArchivesListActivity.this, RealNameAcitivity.class);
							startActivity(intent);
						}

					}).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).show();
				}

			}

		});


		mPresenter.doLoadArchiveList(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case ADD_CHILD_ARCHIVE:
				if (resultCode == RESULT_OK)
				{
					// After a successful add, the reload passes false.
					mPresenter.doLoadArchiveList(false);
				}
				break;
			case REQ_DEATIL_NEED_REFRESH :
				if (resultCode == RESULT_OK) {
					mPresenter.doLoadArchiveList(true);
				}
			default:
				break;
		}
	}

	@Override
	public void loadArchivesList(ArrayList<ChildrenArchive> list)
	{
		// Stops the pull spinner whether the adapter is new or reused.
		mSwipRefreshLy.setRefreshing(false);
		// The first call creates the adapter and adds the footer before setAdapter, as ListView
		// requires on older platform versions. Later calls only notify, so the presenter's changes
		// must land in the list passed on the first call.
		if (mAdapter == null)
		{
			mAdapter = new ArchiveListAdapter(this, list);
			mArchiveList.addFooterView(footview);
			mArchiveList.setAdapter(mAdapter);
			MyLog.d(TAG, "Create new Archive List, list size " + list.size());
		}
		else
		{
			mAdapter.notifyDataSetChanged();
			MyLog.d(TAG, "notifyDataSetChanged");
		}
	}

	@Override
	public void loadArchivesListFaild()
	{

	}

	@Override
	public void showChildArchiveDetail(final String chilid, final String isw, String isagree,final int postion)
	{
		// Any isagree other than "1" asks first: accepting sends "1" and refusing sends "2", with
		// the same chilid, isw and position.
		if (!isagree.equals("1")){
			new AlertDialog.Builder(this).setTitle("提示").setMessage("您是否接受成为该儿童的监护人？").setPositiveButton("接受", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPresenter.agreeToBe(chilid, isw, postion, "1");
				}
			}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPresenter.agreeToBe(chilid, isw, postion, "2");
				}
			}).show();
			
		}else
		if (target.equals("2")) {
			//判断该档案是不是已经发布过了，如果已经发布过的话弹出提示信息说不需要再发布了
			if (isw.equals("1")) {
				ToastShow.getInstance(this).toastShow("该档案已经发布过，无需重新发布");
			}else {
				Intent it=new Intent(this, SendNewAlertActivity.class);
				it.putExtra("child", chilid);
				startActivity(it);
			}
		}else {
			// In list mode, the detail screen receives the id as the extra "chldid".
			Intent it = new Intent(this, ChildrenDetialActivity.class);
			it.putExtra("chldid", chilid);
			startActivity(it);
		}
	}

	@Override
	public void showErrorMessage(String message)
	{
		ToastShow.getInstance(this).toastShow(message);
	}

	@Override
	public void StartProgress()
	{
		startProgressDialog();
	}

	@Override
	public void DeleteSuccessed()
	{
		ToastShow.getInstance(this).toastShow("删除成功");
	}

	@Override
	public void DeleteFailed(String error)
	{
		ToastShow.getInstance(this).toastShow(error);
	}

	@Override
	public void StopProgress()
	{
		stopProgressDialog();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The presenter looks up the archive at this position and calls showChildArchiveDetail
		// back with its fields.
		mPresenter.showChildArchiveDetail(position);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyLog.d(TAG, "onResume");
	}

	@Subscribe
	public void onEventMainThread(ChildrenListEvent event)
	{
		// With no thread mode given, EventBus delivers on the posting thread, whatever the method
		// name says; the handler reloads with true.
		mPresenter.doLoadArchiveList(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Matches the register call in onCreate, so the bus no longer holds this activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back label shown in onCreate closes the screen.
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
