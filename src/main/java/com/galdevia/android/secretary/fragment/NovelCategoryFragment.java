/*
 * Shows the list of novel categories for the id passed in as the "url" argument, and opens a
 * category's novel list when one is tapped. getData asks Novel.category for the data and stores
 * the result in mList. The reply can come before or after the ListView exists. The isConnection
 * flag stops a second request from starting while one is pending. onCreateView either shows the
 * loading state, redraws a list that has already arrived, or retries a load that failed or came
 * back empty.
 */
package com.galdevia.android.secretary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NovelActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NovelCategoryFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {
	private Novel novel;

	private String mId = "";
	private ListView mListView = null;
	private ArrayList<HashMap<String, String>> mList = null;
	private String mTitle = "";
	/**
	 * True while a category request is pending. Every branch of the callback resets it to false,
	 * so getData can start again afterwards.
	 */
	private boolean isConnection;

	/**
	 * The id and title are stored under the keys "url" and "title", which onCreate reads back.
	 */
	public static NovelCategoryFragment newInstance(String id, String title) {
		NovelCategoryFragment fragment = new NovelCategoryFragment();
		Bundle args = new Bundle();
		args.putString("url", id);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mId = getArguments().getString("url");
			mTitle = getArguments().getString("title");
		}
		// 获取Module对象
		novel = new Novel(MineApp.user.getUsername(),
				MineApp.user.getUserId(),
				MineApp.user.getPassword());

		// The view does not exist yet, so mListView is null. The result is only kept in mList and
		// is shown later by onCreateView.
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_list, container, false);
		mListView = view.findViewById(R.id.novel_listview_list);
		mListView.setOnItemClickListener(this);
		view.findViewById(R.id.novel_button_search).setVisibility(View.VISIBLE);
		view.findViewById(R.id.novel_button_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request goes through the host activity, so NovelActivity gets the result
				// with REQUEST_CODE_SEARCH and this fragment does not.
				getActivity().startActivityForResult(SearchActivity.newIntent(getActivity(), "novel"), NovelActivity.REQUEST_CODE_SEARCH);
			}
		});

		// If the load from onCreate is still pending, this shows the loading state and the
		// callback calls showList once it finishes. A null or empty mList means the last load
		// failed or found nothing, so it is retried.
		if (isConnection) {
			ToolUtil.connectListView(getActivity(), mListView);
		} else {
			if (mList == null || mList.isEmpty()) {
				getData();
			} else {
				showList();
			}
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(mTitle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps straight into mList, because showList builds the rows in the same
		// order.
		if (getActivity() != null && getActivity() instanceof NovelActivity) {
			((NovelActivity) getActivity()).
					skipInterface(NovelActivity.ShowType.TYPE_NOVEL_LIST,
							mList.get(position).get("value"),
							mList.get(position).get("name"),
							mId);
		}
	}

	@Override
	public void refreshData() {
		getData();
	}

	/**
	 * 加载版块列表方法
	 */
	public void getData() {
		if (isConnection) {
			return;
		}
		if (mListView != null) {
			ToolUtil.connectListView(getActivity(), mListView);
		}
		isConnection = true;
		novel.setWeb(mId);
		novel.category(getActivity(), new Module2.ResultListener() {
			public void onFinish(int status, String statusMessage) {
				// The fragment is detached, so only the flag is reset and no UI or resource is
				// touched.
				if (getActivity() == null) {
					isConnection = false;
				} else if (status != 0) {
					Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_SHORT).show();
					if (mListView != null) {
						ToolUtil.showErrorListView(getActivity(), mListView, statusMessage);
					}
					isConnection = false;
				} else {
					mList = novel.getCategoryList();
					// An empty reply is shown as an error with the subforum_empty text rather than
					// as an empty list.
					if (mList == null || mList.isEmpty()) {
						Toast.makeText(getActivity(), getString(R.string.subforum_empty), Toast.LENGTH_SHORT).show();
						if (mListView != null) {
							ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.subforum_empty));
						}
						isConnection = false;
						return;
					}
					if (mListView != null) {
						showList();
					}
					isConnection = false;
				}
			}
		});
	}

	/**
	 * 设置板块列表显示数据方法
	 */
	private void showList() {
		// For example, three maps in mList give three rows showing their "name" values.
		String[] list = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++) {
			list[i] = mList.get(i).get("name");
		}
		ToolUtil.showListView(getActivity(), mListView, list);
	}
}
