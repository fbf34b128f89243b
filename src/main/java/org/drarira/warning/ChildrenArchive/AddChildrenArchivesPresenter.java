/*
 * Collects a child's details and photos from an AddChildrenArchivesView, checks the required
 * fields in a fixed order, and uploads everything as one multipart request through
 * OkHttpClientManager's upload delegate. The view supplies every input and receives every outcome:
 * an error message for a failed check, a progress indicator around the request, and a success or
 * failure callback chosen from the response code. Only the first missing field is reported, so the
 * user fixes them one at a time.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.R;

public class AddChildrenArchivesPresenter
{
	/**
	 * Screen that supplies the form values and receives progress, error and result callbacks.
	 */
	private AddChildrenArchivesView mView;
	/**
	 * Source of the session token sent with the upload.
	 */
	private DRARIRAConfig drariraConfig;
	private static final String TAG = "AddChildrenArchivesPresenter";
	public AddChildrenArchivesPresenter(AddChildrenArchivesView mview ,Context context)
	{
		this.mView = mview;
		this.drariraConfig = DRARIRAConfig.getInstance(context);
	}


	/**
	 * Pairs the photos with form keys first and validates afterwards, so the photo count is
	 * already known when the empty-photo check runs.
	 */
	public void addchildren()
	{

		ArrayList<File> filelists = mView.getPhotos();

		String[] filekeys = new String[filelists.size()];

		File[] files = new File[filelists.size()];

		for (int i = 0; i < filelists.size(); i++)
		{

			// Each photo gets its own key at the same index: three photos are sent as pic0, pic1
			// and pic2, matching files[0] to files[2].
			filekeys[i] = "pic" + i;
			files[i] = filelists.get(i);
			MyLog.d(TAG,files[i].toString());
		}

		String name = mView.getChilrenName();
		String brith = mView.getChildrenBrith();
		String place = mView.getChildrenPlace();
		String sex = mView.getChildrenSex();
		mView.getContactName();
		String contact_phone = mView.getContactPhone();
		
		// Checks run in the order name, birth, sex, place, photos; the first that fails shows its
		// message and no request is sent.
		if (GeneralUtil.isEmpty(name))
		{
			mView.ShowErrorMessage(R.string.input_child_name);
		}
		else if (GeneralUtil.isEmpty(brith)){
			mView.ShowErrorMessage(R.string.input_child_birth);
		}
		else if (GeneralUtil.isEmpty(sex))
		{
			mView.ShowErrorMessage(R.string.input_child_sex);
		}
		else if (GeneralUtil.isEmpty(place))
		{
			mView.ShowErrorMessage(R.string.input_child_place);
		}
		else if (filelists.size() == 0)
		{
			mView.ShowErrorMessage(R.string.input_contact_pic_eror);
		}
		else
		{

			// The contact phone is sent as tla without any check, unlike the fields above.
			Map<String, String> map = new HashMap<String, String>();
			map.put("ccserm", "YOUR_CCSERM_KEY");
			map.put("token", drariraConfig.getToken());
			map.put("name",name);
			map.put("sex", sex);
			map.put("birth", brith);
			map.put("place", place);
			map.put("tla", contact_phone);
			// Progress starts only once validation has passed, so each callback branch below stops
			// it.
			mView.StartProgress();
			OkHttpClientManager.getUploadDelegate().postAsyn("https://203.0.113.10/index.php/Api/Family/childmessage", filekeys, files, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>()
			{
				@Override
				public void onError(Request request, Exception e)
				{
					MyLog.e(TAG, e.toString());
					mView.StopProgress();
				};

				@Override
				public void onResponse(M_Bean<String> response)
				{
					// Only code "10000" counts as success; any other code passes the server
					// message to AddChildrenArchiveFailed.
					if (response.getCode().equals("10000"))
					{
						MyLog.d("添加儿童档案结果", response.getMessage());
						mView.StopProgress();
						mView.AddChildrenArchiveSuccessed();
					}
					else if (response.getCode().equals("40000"))
					{
						mView.StopProgress();
						mView.AddChildrenArchiveFailed(response.getMessage());
						MyLog.d("添加儿童档案结果", response.getMessage());
					}
					else{
						mView.StopProgress();
						mView.AddChildrenArchiveFailed(response.getMessage());
						MyLog.d("添加儿童档案结果", response.getMessage());
					}
				}

			}, "upload");

		}
	}
}
