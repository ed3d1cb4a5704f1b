/*
 * Preference that counts taps on its view and notifies a TapListener on the seventh tap. Taps are
 * ignored until setTapListener has supplied a listener, and taps four to six show a toast giving
 * the taps left.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class VersionPreference extends Preference {
	protected int tapCount = 0;
	protected TapListener tapListener;
	private Toast toast;

	public VersionPreference(Context context) {
		super(context);
	}

	public VersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VersionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The count stops at 7 and is never reset in this class, so the limit callback fires at most
	 * once per instance.
	 */
	private void registerTap() {
		if (null == this.tapListener) {
			return;
		}
		else if (this.tapCount >= 7) {
			return;
		}
		else {
			this.tapCount++;
		}

		final Context context = this.getContext().getApplicationContext();
		if (this.tapCount == 7) {
			if (null != this.tapListener) {
				this.tapListener.onTapLimitReached();
				Toast.makeText(context, R.string.hitme_dialog_reached, Toast.LENGTH_SHORT).show();
				this.replaceToast(null);
			}
		}
		else if (tapCount >= 4) {
			// Tap 4 gives rest 3, tap 5 gives 2 and tap 6 gives 1.
			final int rest = 7 - this.tapCount;
			final Toast toast = Toast.makeText(context,
					context.getString(R.string.hitme_dialog_tap, rest), Toast.LENGTH_SHORT);
			toast.show();
			this.replaceToast(toast);
		}
	}
	/**
	 * Cancels the previous countdown toast so the new one replaces it instead of queuing behind
	 * it; passing null, as on the seventh tap, just cancels it.
	 */
	private void replaceToast(final Toast toast) {
		if (null != this.toast) {
			this.toast.cancel();
		}
		this.toast = toast;
	}

	public void setTapListener(final TapListener listener) {
		this.tapListener = listener;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerTap();
			}
		});
		return view;
	}

	public interface TapListener {
		void onTapLimitReached();
	}
}
