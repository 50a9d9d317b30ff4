/*
 * Dialog that asks for a name under which to save an EQ setting, showing the default name as the
 * hint of the text field. On confirm it reports either the typed text or the hint through
 * SaveCallback, and cancel closes the dialog without a callback. setDefaultName must be called
 * before the dialog is created, because the hint is set only in onCreateDialog; the callback is
 * read at click time.
 */
package com.cyleto.ry.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyleto.ry.R;

public class EqSaveDialog extends DialogFragment implements View.OnClickListener{
	private TextView cancelButton;
	private TextView confirmButton;
	private EditText nameEdit;
	private String defaultName = "";
	private SaveCallback callback;

	public interface SaveCallback{
		/**
		 * 当用户未输入名字，并且设置的默认名为空的时候的回调
		 */
		void onNameEmpty();

		/**
		 * 当用户确认名字时候的回调
		 * @param eqName EQ名字字符串，用户如果未输入则用默认名字
		 */
		void onNameSaved(String eqName);
	}

	/**
	 * 设置保存名字时用户点击确定之后的回调函数
	 * @param callback 回调
	 */
	public void setCallback(SaveCallback callback) {
		this.callback = callback;
	}

	/**
	 * 设置当前需要保存的EQ的默认名字
	 * @param defaultName 默认名字
	 */
	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				break;
			case R.id.confirm:
				// Typed text is used when it is non-empty. With an empty field the hint, which
				// holds defaultName, is used instead, and onNameEmpty fires only when both are
				// empty.
				if(!nameEdit.getText().toString().equals("")){
					if(callback != null)//如果输入非空的话将其设置为新名
						callback.onNameSaved(nameEdit.getText().toString());
				}else{
					if(nameEdit.getHint().equals("")) {
						if(callback != null)
							callback.onNameEmpty();
						// Returns before dismiss, so the dialog stays open and the user can type a
						// name.
						return;
					}
					if(callback != null)//如果获取到默认名字的话，则使用默认名字名
						callback.onNameSaved(nameEdit.getHint().toString());
				}
				break;
			default:
				// Views other than the two buttons neither call back nor close the dialog.
				return;
		}
		getDialog().dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.custom_eq_save_dg_layout, null);
		cancelButton = (TextView) view.findViewById(R.id.cancel);
		confirmButton = (TextView) view.findViewById(R.id.confirm);
		nameEdit = (EditText) view.findViewById(R.id.ed_name);
		// The hint is set once here, so changing the default name after creation does not affect
		// this dialog.
		nameEdit.setHint(defaultName);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog already holds the dialog built in onCreateDialog. This call replaces the
		// default window background behind the inflated layout with a transparent one.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
