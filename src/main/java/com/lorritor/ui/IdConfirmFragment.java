/*
 * Shows the name, masked ID number and validity period from a scanned ID result and lets the user
 * confirm or correct the name. The result comes in through newInstance's arguments and is read in
 * onAttach, before initViews fills the views. On submit the name and the scanned number are
 * checked and stored in AuthBuilder. An unchanged name is reported as success at once, while a
 * corrected one is sent in the background by submitName and the server's response is passed back
 * to the host.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.ConfirmBean;
import com.lorritor.module.IDResponse;
import com.lorritor.net.HttpRequester;
import com.lorritor.net.TaskManager;
import com.lorritor.util.CacheUtil;
import com.lorritor.util.IdCardUtil;
import com.google.gson.Gson;

public class IdConfirmFragment extends PermissionFragment {

	private EditText nameInput;
	private IDResponse idResponse;

	/**
	 * onAttach reads the result back under the same "result" key, so the fragment expects to be
	 * created here.
	 */
	public static IdConfirmFragment newInstance(IDResponse idResponse) {
		final IdConfirmFragment fragment = new IdConfirmFragment();
		final Bundle args = new Bundle();
		args.putSerializable("result", idResponse);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		idResponse = (IDResponse)getArguments().getSerializable("result");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.super_fragment_confirm, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		nameInput = (EditText)view.findViewById(R.id.et_name);
		// ID_NAME 没值时使用识别结果中的姓名
		if (TextUtils.isEmpty(AuthBuilder.ID_NAME))
			nameInput.setText(idResponse.id_name);
		else nameInput.setText(AuthBuilder.ID_NAME);

		TextView validDate = (TextView)view.findViewById(R.id.tv_valid);
		TextView changeTxt = (TextView)view.findViewById(R.id.tv_id);
		// Only the masked form is shown; the full number stays in idResponse for validation and
		// storage.
		changeTxt.setText(IdCardUtil.maskId(idResponse.id_number));
		validDate.setText(idResponse.validity_period);


		((View)view.findViewById(R.id.tv_next)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
	}


	private void validateAndSubmit() {
		final String name = nameInput.getText().toString().trim();

		// Both checks run before anything is stored, so invalid input only shows a toast and
		// leaves AuthBuilder untouched.
		if (!IdCardUtil.isChineseName(name)){
			Toast.makeText(getActivity(), R.string.super_invalid_id_name_input, Toast.LENGTH_LONG).show();
			return;
		}

		if (!IdCardUtil.isValidIdCard(idResponse.id_number)){
			Toast.makeText(getActivity(), R.string.super_invalid_id_no_scan, Toast.LENGTH_LONG).show();
			return;
		}

		CacheUtil.hideKeyboard(activity, nameInput.getApplicationWindowToken());
		AuthBuilder.ID_NAME = name;
		AuthBuilder.ID_NO = idResponse.id_number;
		// When the confirmed name matches the scanned one nothing is uploaded; a success response
		// with code "000000" is built locally and passed back through optionBack.
		if (name.equals(idResponse.id_name)) {
			BaseResponse baseResponse = new BaseResponse("000000", "交易成功");
			activity.optionBack(4, baseResponse.toJson());
			return;
		}

		AuthBuilder.ID_NAME = name;
		AuthBuilder.ID_NO = idResponse.id_number;
		// The corrected name is also written into idResponse, so later reads of this result see
		// the user's version.
		idResponse.id_name = name;
		submitName(idResponse.id_name);
	}

	public void submitName(final String name) {
		activity.setProgress("提交中...");
		// onPreExecute registers the task with TaskManager, and only the name goes into the
		// request body, serialized with Gson.
		final AsyncTask<Void, Void, BaseResponse> task = new AsyncTask<Void, Void, BaseResponse>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				TaskManager.getInstance().addTask(this);
			}

			@Override
			protected BaseResponse doInBackground(Void... params) {
				ConfirmBean confirmBean = new ConfirmBean();
				confirmBean.id_name = name;
				String requestBody = new Gson().toJson(confirmBean);
				return HttpRequester.INSTANCE.updateOcrInfo(activity,requestBody);
			}

			@Override
			protected void onPostExecute(BaseResponse result) {
				super.onPostExecute(result);
				// Runs on the main thread: the progress indicator is hidden before the host gets
				// the confirmed name and the response JSON.
				activity.hideProgress();
				activity.onIdNameConfirmed(name);
				activity.optionBack(4, result.toJson());
			}
		};
		task.execute();
	}

}
