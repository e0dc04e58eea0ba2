/*
 * Shows a dialog after a failed update, with a title, a message and optional details, and marks
 * the update as unsuccessful through Catalogueapp when the dialog is created. The host activity
 * must implement FailedUpdateListener: onAttach stores it weakly, and the OK button, the cancel
 * button and cancelling the dialog each report a code to it. When details exist, a details button
 * shows or hides the details panel together with an email button. The email button opens a mail
 * composer filled with the details, several Catalogueapp diagnostic values and flagCode.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

public class FailedUpdateDialog extends DialogFragment{

	/**
	 * Implemented by the host activity. The action is 500 after OK or after the dialog is
	 * cancelled, and 100 after the cancel button.
	 */
	interface FailedUpdateListener{
		void onFailedUpdateAction(int action);
	}

	@Override
	public void onResume(){
		super.onResume();
		Catalogueapp.setInForeground();
	}

	@Override
	public void onCancel(DialogInterface i){
		// Cancelling, for example with Back, sends the same 500 as the OK button, so the host sees
		// both the same way.
		FailedUpdateListener l = listenerRef.get();
		if(l!=null){
			l.onFailedUpdateAction(500);
		}
		super.onCancel(i);
	}

	/**
	 * Values are kept in fields, not arguments. They survive recreation only through the bundle
	 * written in onSaveInstanceState() and read back in onCreate().
	 */
	public static FailedUpdateDialog newInstance(String title, String text, String details, int flagCode){
		FailedUpdateDialog d = new FailedUpdateDialog();
		d.details = details;
		d.dialogText = text;
		d.dialogTitle = title;
		d.flagCode = flagCode;
		return d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Runs on every creation, recreation included, before the saved state is read back.
		Catalogueapp.setUpdateUnsuccessful(getActivity(),true);
		setHasOptionsMenu(true);
		// Restores what onSaveInstanceState() saved. DETAILS is absent when details was null, so null is the
		// default.
		if (savedInstanceState != null) {
			dialogTitle = savedInstanceState.getString("TITLE");
			dialogText = savedInstanceState.getString("TEXT");
			// Never falls back to a default after a save, because onSaveInstanceState() always
			// writes FLAG_CODE.
			flagCode = savedInstanceState.getInt("FLAG_CODE");
			details = savedInstanceState.getString("DETAILS",null);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TITLE", dialogTitle);
		outState.putString("TEXT", dialogText);
		if (details != null) {
			outState.putString("DETAILS", details);
		}
		outState.putInt("FLAG_CODE",flagCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null container, inflate returns the layout's own root. Otherwise it attaches the
		// layout and returns the container, and the lookups below search inside it.
		View dialogView=inflater.inflate(R.layout.fragment_failed_update,container,true);
		((TextView)dialogView.findViewById(R.id.failed_update_title)).setText(dialogTitle);
		((TextView)dialogView.findViewById(R.id.text)).setText(dialogText);
		emailButton=dialogView.findViewById(R.id.button_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"developer@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.failed_update_email_subject));
				// The values fill the placeholders of the email text resource in this order:
				// details (which may be null), device uid, session id, error version, version code
				// and flagCode.
				emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.failed_update_email_text, details, Catalogueapp.getDeviceUid(), Catalogueapp.getSessionId(), Catalogueapp.getErrorVersion(), Catalogueapp.getVersionCode(), flagCode));
				// When no installed app accepts ACTION_SEND with this type, the catch shows a
				// toast instead of letting the exception end the app.
				try {
					startActivity(emailIntent);
				}catch (ActivityNotFoundException e) {
					Toast.makeText(Catalogueapp.getInstance(),getResources().getString(R.string.no_email_clients),Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button detailsButton=dialogView.findViewById(R.id.button_details);
		TextView detailsText=dialogView.findViewById(R.id.failed_update_details_text);
		detailsView=dialogView.findViewById(R.id.details_view);
		// The toggle keeps the details panel and the email button in step, so both are shown or
		// both are gone.
		if(details!=null) {
			detailsText.setText(details);
			detailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(detailsView.getVisibility()==View.VISIBLE){
						detailsView.setVisibility(View.GONE);
						emailButton.setVisibility(View.GONE);
					} else {
						detailsView.setVisibility(View.VISIBLE);
						emailButton.setVisibility(View.VISIBLE);
					}
				}
			});
			detailsButton.setVisibility(View.VISIBLE);
		} else {
			// Without details, both the button and the text are hidden. detailsView itself keeps
			// its layout visibility.
			detailsButton.setVisibility(View.GONE);
			detailsText.setVisibility(View.GONE);
		}
		Button ok=dialogView.findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is read before dismiss(), and the callback runs after the dialog is
				// closed.
				FailedUpdateListener l = listenerRef.get();
				dismiss();
				if(l!=null){
					l.onFailedUpdateAction(500);
				}
			}
		});
		Button cancel=dialogView.findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FailedUpdateListener l = listenerRef.get();
				dismiss();
				if(l!=null){
					// 100 is the only code that tells the cancel button apart from OK or a cancel.
					l.onFailedUpdateAction(100);
				}
			}
		});
		return dialogView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that does not implement FailedUpdateListener fails at once with a
		// RuntimeException.
		if(!(context instanceof FailedUpdateListener)){
			throw new RuntimeException("Activity for FailedUpdateDialog must implement onFailedUpdateDialogListener");
		} else {
			// A weak reference keeps the dialog from holding the activity. Each call site checks
			// get() for null.
			listenerRef = new WeakReference<FailedUpdateListener>((FailedUpdateListener)context);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Marks every options item as handled without acting on it. This pairs with
		// setHasOptionsMenu(true) in onCreate().
		return true;
	}

	private View detailsView = null;
	private Button emailButton = null;
	private String details = null;
	private String dialogTitle = null;
	private String dialogText = null;
	private int flagCode = 0;
	/**
	 * Starts empty, so get() returns null until onAttach() stores the host.
	 */
	private WeakReference<FailedUpdateListener> listenerRef = new WeakReference<>(null);
}
