/*
 * Shows the guardians of one child and lets the user add a guardian by phone number, or long-press
 * a guardian to move or delete that custody relation. The guardian list arrives as the Parcelable
 * list extra "custody", and the child id is read from its first entry. As the AddGuardianView, the
 * activity hands the child id and phone to AddGuardianPresenter. It updates the shared
 * custodyArrayList and its adapter when the presenter reports a deletion or a reloaded list.
 */
package org.drarira.warning.ChildrenArchive;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.drarira.Adapter.GuardianAdapter;
import org.drarira.Bean.Custody;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.ToastShow;
import org.drarira.view.ChildrenDialog;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class AddGuardianActivity extends BaseActivity implements View.OnClickListener,AddGuardianView
{
    private String TAG = "AddGuardianActivity";
	private EditText guardian_number;
	private Button add_guandian;
	private AddGuardianPresenter presenter;
	private ImageView show_guardian;
	private ArrayList<Custody> custodyArrayList;
	private GuardianAdapter guardianAdapter;
	/**
	 * Child id from the first custody entry, read by the presenter for every request.
	 */
	private String cid;
	/**
	 * Row of the latest delete request, so DeleteSuccessed knows which row to drop; only the most
	 * recent one is kept.
	 */
	private int delpostion;

	
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_guardian);
		// The extra must hold at least one entry, because the next line reads index 0.
		custodyArrayList = getIntent().getExtras().getParcelableArrayList("custody");
		cid = custodyArrayList.get(0).getChldid();
		MyLog.d(TAG, "查看数量："+custodyArrayList.size());
		presenter = new AddGuardianPresenter(this, this);
		initview();
	}

	private void initview()
	{
		guardian_number = (EditText) findViewById(R.id.guardian_number);
		add_guandian = (Button) findViewById(R.id.btn_add_guardian);
		show_guardian =(ImageView) findViewById(R.id.show_guardian);
		listView=(ListView) findViewById(R.id.guardian_list);
		//默认是选择的将listview显示出来
		show_guardian.setSelected(true);
		guardianAdapter = new GuardianAdapter(this, custodyArrayList);
		listView.setAdapter(guardianAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				ChildrenDialog dialog = new ChildrenDialog(AddGuardianActivity.this);
				dialog.setDialogCallback(new ChildrenDialog.Dialogcallback() {

					@Override
					public void dialogdo(String string) {
						// The dialog's "0" moves the custody; any other string deletes it.
						if (string.equals("0")) {
							presenter.moveCustody(custodyArrayList.get(position).getId());
						}
						else {
							presenter.deleteCustody(custodyArrayList.get(position).getId());
							delpostion = position;
						}
					}
				});
				dialog.show(AddGuardianActivity.this);
				
				return true;
			}
		});
		show_guardian.setOnClickListener(this);
		add_guandian.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_add_guardian:
			presenter.addGuardian();
			break;

		case R.id.show_guardian:
			//如果当前是选中状态则不选中
			if (show_guardian.isSelected()) {
				show_guardian.setSelected(false);
				listView.setVisibility(View.GONE);
				 
			} else {//当前不是选中状态则选中并显示列表
				show_guardian.setSelected(true);
				listView.setVisibility(View.VISIBLE);
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public String getCid()
	{
		return cid;
	}

	@Override
	public String getPhone()
	{
		return guardian_number.getText().toString();
	}

	@Override
	public void ShowSome(int resId)
	{
		ToastShow.getInstance(this).toastShow(getString(resId));
	}

	@Override
	public void AddSuccessed()
	{
		
	}

	@Override
	public void AddFaided(String message)
	{
		ToastShow.getInstance(this).toastShow(message);
	}

	@Override
	public void DeleteSuccessed()
	{
		// Removes the recorded row from the same list the adapter was built on, then redraws.
		custodyArrayList.remove(delpostion);
		guardianAdapter.notifyDataSetChanged();
	}

	@Override
	public void MoveSuccessed(ArrayList<Custody> mlist)
	{
		// Refills the list object that was handed to GuardianAdapter rather than replacing it, so
		// notifyDataSetChanged shows the new rows without a new adapter.
		custodyArrayList.clear();
		for (Custody c:mlist) {
			custodyArrayList.add(c);
		}
		guardianAdapter.notifyDataSetChanged();
	}
	/**
	 * 网络请求结果的提示信息显示
	 */
	@Override
	public void ShowResponse(String str) {
		ToastShow.getInstance(this).toastShow(str);
	}
}
