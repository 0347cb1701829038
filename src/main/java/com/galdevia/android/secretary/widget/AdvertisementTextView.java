/*
 * Shows a one-line marquee headline from an advertisement list fetched through Advertisement.list,
 * and rotates through the entries every REFRESH_TIME ms when there are several. showAdvertisement
 * starts the fetch. Its callback picks the list, resets mIndex to 0 and calls
 * showAdvertisementText, which sets the title, keeps the shown map in currentAdvertisement and
 * schedules runnable. runnable advances mIndex with wrap-around and calls showAdvertisementText
 * again, so rotation runs as a chain of delayed posts. A click opens the dialog only when
 * currentAdvertisement has both "title" and "text".
 */
package com.galdevia.android.secretary.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Advertisement;
import com.galdevia.android.secretary.module.Module2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告头条的自定义TextView。
 */
public class AdvertisementTextView extends TextView implements View.OnClickListener {

	/**
	 * 触发间隔(ms)
	 */
	private static final long REFRESH_TIME = 120000;
	/**
	 * 广告实例。
	 */
	private Advertisement advertisement;
	/**
	 *广告列表
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * 当前展示的条目索引。
	 */
	private int mIndex;
	/**
	 * 当前条目。
	 */
	private HashMap<String, String> currentAdvertisement;

	/**
	 * Both constructors make the view its own click listener and set up a one-line marquee, so
	 * they must stay in step.
	 */
	public AdvertisementTextView(Context context) {
		super(context);
		setOnClickListener(this);
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// 动画循环次数
		this.setMarqueeRepeatLimit(100);
	}

	public AdvertisementTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(100);
	}

	/**
	 * 设置要执行广告行动的{@link Context}对象。
	 * 
	 * @param context
	 *            到当前界面所在的{@link Activity}的上下文。
	 */
	public void showAdvertisement(Context context) {
		if (context == null) {
			return;
		}
		// Built from the MineApp.user fields on every call, so each call replaces the previous
		// instance.
		advertisement = new Advertisement(MineApp.user.getUsername(),
				MineApp.user.getUserId(), MineApp.user.getPassword());

		// The list is created once and kept across calls, so an earlier result survives a later
		// failed request.
		if (list == null) {
			list = new ArrayList<HashMap<String, String>>();
		}
		// 获取广告列表
		advertisement.list(context, new Module2.ResultListener() {

			@Override
			public void onFinish(int result, String message) {
				// 请求与解析是否成功
				if (result != 0 && list.isEmpty()) {
					// A failure with nothing loaded yet falls back to the single default entry. A
					// failure with an existing list goes on below and keeps that list unless
					// getAdvertisementList returns a different non-null one.
					list.add(Advertisement.DEFAULT_ADVERTISEMENT);
					mIndex = 0;
					showAdvertisementText();
					return;
				}
				
				// This local list shadows the field, which is reached through
				// AdvertisementTextView.this.list.
				ArrayList<HashMap<String, String>> list = advertisement
						.getAdvertisementList();
				// 新列表非空或已有列表
				if (list != null && !list.isEmpty()
						|| !AdvertisementTextView.this.list.isEmpty()) {
					// 不等即第一次赋值或有更新，否则无需更新
					if (list != null && !list.equals(AdvertisementTextView.this.list)) {
						// ArrayList.equals compares element by element, so a refetched identical
						// list leaves the field as it was.
						AdvertisementTextView.this.list = list;
					}
					mIndex = 0;
					showAdvertisementText();
					return;
				}
				// Reached only when the new list and the field are both empty, so the field ends
				// up holding just the default entry.
				AdvertisementTextView.this.list.add(Advertisement.DEFAULT_ADVERTISEMENT);
				mIndex = 0;
				showAdvertisementText();
			}
		});
	}

	/**
	 * 显示广告文本
	 */
	private void showAdvertisementText() {
		HashMap<String, String> map = null;
		// 是否有广告
		if (list == null || list.isEmpty()) {
			map = Advertisement.DEFAULT_ADVERTISEMENT;
		} else {
			// 意外情况处理
			if (mIndex >= list.size() || mIndex < 0) {
				// Resets an index left out of range, for example after the list was replaced by a
				// shorter one.
				mIndex = 0;
			}
			map = list.get(mIndex);
		}

		// An entry without "title" is not shown and schedules no next post, so rotation stops at
		// it.
		if (map != null && map.containsKey("title")) {
			this.setText(map.get("title"));
			currentAdvertisement = map;
			// 存在多条广告,才循环轮播
			if (list.size() > 1) {
				// With a single entry nothing is posted, so that title stays.
				postDelayed(runnable, REFRESH_TIME);
			}
		}
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// 有待展示的广告
			if (list == null || list.isEmpty()) {
				return;
			}
			// 展示下一条
			mIndex++;
			// Wraps around to the first entry; with 3 entries mIndex runs 0, 1, 2, 0.
			if (mIndex >= list.size()) { // 循环起来，准备就绪
				mIndex = 0;
			}
			showAdvertisementText();
		}
	};

	@Override
	public void onClick(View v) {
		// 是否展示
		if (currentAdvertisement == null
				|| !currentAdvertisement.containsKey("title")
				|| !currentAdvertisement.containsKey("text")) {
			return;
		}

		// 显示广告弹窗
		Advertisement.showAdvertisementDialog(getContext(),
				currentAdvertisement, null);
	}
}
