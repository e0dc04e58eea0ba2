/*
 * Shows an update offer with its date, change notes and download sizes, and reports the user's
 * choice to a listener. onCreateView starts a background thread that loads local category data and
 * computes the needed and total byte counts. It posts the result to a handler that holds the
 * dialog weakly and fills in the size views. The listener, also held weakly, gets false for
 * "later" or a missing update info, and true for "update now". Dismissing the dialog interrupts
 * the size thread if it is still running.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

public class UpdateDialogFragment extends DialogFragment {

	public interface UpdateResultListener {
		void onResult(boolean safeRestrictedMode);
	}

	/**
	 * Built with no looper argument, so it uses the looper of the thread that creates it;
	 * onCreateView creates it, so size updates are handled there.
	 */
	private static class UpdateHandler extends Handler {

		private final WeakReference<UpdateDialogFragment> dialogRef;

		public UpdateHandler(UpdateDialogFragment dialog) {
			this.dialogRef = new WeakReference<UpdateDialogFragment>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is taken to be a SizeInfo, since UpdateCheckTask is the only sender to
			// this handler.
			UpdateChecker.SizeInfo result = (UpdateChecker.SizeInfo) msg.obj;
			long updateSize = result.neededBytes;
			long totalSize = result.totalBytes;
			// If the dialog has been collected, the result is dropped.
			UpdateDialogFragment dialog = this.dialogRef.get();
			if (dialog == null)
				return;
			dialog.progressBar.setVisibility(View.INVISIBLE);
			// Spaces in the formatted size become no-break spaces so the number and its unit stay
			// on one line.
			dialog.neededSizeView.setText(Formatter.formatFileSize(dialog.getActivity(), updateSize).replace(' ', '\u00A0'));
			dialog.totalSizeView.setText(Formatter.formatFileSize(dialog.getActivity(), totalSize).replace(' ', '\u00A0'));
		}

	}

	private static class UpdateCheckTask implements Runnable {

		private final SelfUpdateInfo localInfo;

		private final SelfUpdateInfo updateInfo;

		private final UpdateHandler handler;

		/**
		 * Held weakly so the background thread does not keep the activity alive.
		 */
		private final WeakReference<Context> contextRef;

		public UpdateCheckTask(SelfUpdateInfo localInfo, SelfUpdateInfo updateInfo, UpdateHandler handler,
				Context context) {
			this.localInfo = localInfo;
			this.updateInfo = updateInfo;
			this.handler = handler;
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void run() {
			try {
				Message message = new Message();
				SparseArray<SelfUpdateInfo.UpdateCategory> categories;
				Context context = this.contextRef.get();
				// With no context, or if loading fails, null categories are passed on to the size
				// calculation.
				if (context == null) {
					categories = null;
				} else {
					try {
						categories = SelfUpdateInfo.UpdateCategory.loadCategories(context);
					} catch (Exception e) {
						categories = null;
					}
				}
				message.obj = UpdateChecker.calculateDownloadSize(this.updateInfo, this.localInfo, categories);
				this.handler.sendMessage(message);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A Context listener is used as itself, and a Fragment uses its activity, which is null when
	 * detached. Without a context, onResult runs at once on the calling thread.
	 */
	private static void notifyResult(UpdateResultListener listener, boolean safeRestrictedMode) {
		Context listenerContext = null;
		if (listener instanceof Context) {
			listenerContext = (Context) listener;
		} else if (listener instanceof Fragment) {
			listenerContext = ((Fragment) listener).getActivity();
		}
		if (listenerContext == null) {
			listener.onResult(safeRestrictedMode);
		} else {
			// Posting to the main looper makes onResult run later on the main thread, after the
			// click handler has already called dismiss.
			Handler handler = new Handler(listenerContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					listener.onResult(safeRestrictedMode);
				}
			};
			handler.sendEmptyMessage(0);
		}
	}

	private TextView neededSizeView = null;

	private TextView totalSizeView = null;

	/**
	 * Starts empty, so get returns null when the fragment was not made through newInstance.
	 */
	private WeakReference<UpdateResultListener> listenerRef = new WeakReference<UpdateResultListener>(null);

	private SelfUpdateInfo updateInfo = null;

	private int mode = 0;

	private ProgressBar progressBar = null;

	private Thread updateThread = null;

	public UpdateDialogFragment() {}

	@Override
	public void onResume() {
		super.onResume();
		Catalogueapp.setInForeground();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Stops a size calculation that is still running.
		if (this.updateThread != null && this.updateThread.isAlive())
			this.updateThread.interrupt();
		super.onDismiss(dialog);
	}

	public static UpdateDialogFragment newInstance(SelfUpdateInfo updateInfo, int mode,
			UpdateResultListener listener) {
		UpdateDialogFragment result = new UpdateDialogFragment();
		result.updateInfo = updateInfo;
		result.mode = mode;
		result.listenerRef = new WeakReference<UpdateResultListener>(listener);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.update_dialog, container, false);
		// Taps outside the dialog do not close it, so only the buttons or dismiss end it.
		getDialog().setCanceledOnTouchOutside(false);
		// Without update info the dialog reports false and closes before any views are filled.
		if (this.updateInfo == null) {
			UpdateResultListener listener = this.listenerRef.get();
			if (listener != null)
				notifyResult(listener, false);
			dismiss();
			return null;
		}
		TextView dateText = view.findViewById(R.id.update_date);
		dateText.setText(getResources().getString(R.string.update_date, DateFormat.getDateFormat(getActivity()).format(
				this.updateInfo.getDate())));
		TextView changesView = view.findViewById(R.id.update_changes);
		changesView.setText(Html.fromHtml(this.updateInfo.getChanges()));
		Button seeHistoryButton = view.findViewById(R.id.update_see_history);
		// The history button is hidden in mode 1 and below API 17, where child fragment managers
		// are not available.
		if (this.mode == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			seeHistoryButton.setVisibility(View.GONE);
		} else {
			seeHistoryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HistoryFragment newFragment = HistoryFragment.newInstance(10, 3);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						FragmentTransaction transaction = UpdateDialogFragment.this.getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.history_container, newFragment, null);
						transaction.commit();
						// Once history is shown, the navigation buttons and the history button are
						// hidden.
						view.findViewById(R.id.update_navigation_buttons).setVisibility(View.GONE);
						v.setVisibility(View.GONE);
					}
				}
			});
		}
		Button laterButton = view.findViewById(R.id.update_later);
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateResultListener listener = UpdateDialogFragment.this.listenerRef.get();
				if (listener != null)
					notifyResult(listener, false);
				UpdateDialogFragment.this.dismiss();
			}
		});
		Button updateNowButton = view.findViewById(R.id.update_now);
		updateNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateResultListener listener = UpdateDialogFragment.this.listenerRef.get();
				if (listener != null)
					notifyResult(listener, true);
				UpdateDialogFragment.this.dismiss();
			}
		});
		this.neededSizeView = view.findViewById(R.id.update_size);
		this.totalSizeView = view.findViewById(R.id.total_size);
		this.progressBar = view.findViewById(R.id.size_progress);
		// Created here so size messages come back on this thread.
		UpdateHandler handler = new UpdateHandler(UpdateDialogFragment.this);
		// Local update info for this device is compared with the offered update to compute the
		// sizes.
		SelfUpdateInfo localInfo = new SelfUpdateInfo(getActivity());
		this.updateThread = new Thread(new UpdateCheckTask(localInfo, this.updateInfo, handler, getActivity()));
		this.updateThread.start();
		return view;
	}

}
