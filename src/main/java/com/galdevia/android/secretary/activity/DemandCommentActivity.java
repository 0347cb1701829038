/*
 * Shows a paged list of comments for one item and lets the user publish, reply to, edit and delete
 * comments. Each request goes through a single Demand object that carries the current user's
 * credentials. Each listener treats a result of 0 as success and then reloads the list through
 * getData. pageId and pageNumber hold the current page; the pager dialogs set them and every list
 * request sends them. Actions that need login start LoginActivity for a result, and on return
 * setUserData copies the fresh credentials into demand.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.User;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DemandCommentActivity extends BaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Demand demand;

	/**
	 * Extra key under which newIntent stores the item id that parseIntent reads back.
	 */
	private static final String KEY_INFO = "infoid";
	private String infoId;
	/**
	 * Request code for LoginActivity; onActivityResult matches it to refresh demand's credentials.
	 */
	private static final int REQUIRE_CODE_LOGIN = 1;

	public static Intent newIntent(Context context, String infoId) {
		return new Intent(context, DemandCommentActivity.class)
				.putExtra(KEY_INFO, infoId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_comment);
		// initial must run first because it creates demand, which setUserData writes into.
		initial();
		parseIntent();
		if (MineApp.user.isLogin()) {
			setUserData();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads the list each time the activity becomes visible, including after returning from
		// LoginActivity.
		getData();
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.refresh, menu);
	}

	@Override
	protected boolean refreshOption() {
		getData();
		return true;
	}

	/**
	 * Opens the reply dialog for the tapped row. A user who is not logged in is sent to login
	 * instead, and onActivityResult only refreshes credentials, so the tap has to be repeated.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
		if (MineApp.user.isLogin()) {
			replyComment(position);
		} else {
			startActivityForResult(LoginActivity.newIntent(this),
					REQUIRE_CODE_LOGIN);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is consumed only when login succeeded; any other result goes to the
		// superclass.
		if (requestCode == REQUIRE_CODE_LOGIN && MineApp.user.isLogin()) {
			setUserData();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.demandComment_button_publish:
			if (!MineApp.user.isLogin()) {
				startActivityForResult(LoginActivity.newIntent(this),
						REQUIRE_CODE_LOGIN);
			} else {
				publishComment();
			}
			break;

		case R.id.pager_button_jump:
			jumpPage();
			break;

		case R.id.pager_button_turn:
			turnPage();
			break;
		}
	}

	/**
	 * The delete item is visible only for a rank at or above User.MANAGER_RANK. The edit item is
	 * disabled when the row's "authorId" differs from the user's id. When the user is not logged
	 * in or no list is loaded, edit stays enabled and onContextItemSelected routes to login or
	 * returns early.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		new MenuInflater(getApplicationContext()).inflate(
				R.menu.demand_comment_listview, menu);
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int level = 0;
		try {
			// A missing or non-numeric rank throws, the exception is ignored and level stays 0, so
			// delete is hidden.
			level = Integer.valueOf(MineApp.user.getRank());
		} catch (Exception e) {

		}

		MenuItem mDelete = menu
				.findItem(R.id.demand_comment_listview_delete);
		if (level >= User.MANAGER_RANK) {
			mDelete.setVisible(true);
		} else {
			mDelete.setVisible(false);
		}

		MenuItem mEdit = menu
				.findItem(R.id.demand_comment_listview_edit);

		if (commentList != null && !commentList.isEmpty() && MineApp.user.isLogin()) {
			if (!commentList.get(mi.position).get("authorId")
					.equals(MineApp.user.getUserId())) {
				mEdit.setEnabled(false);
			}
		}
		menu.setHeaderTitle(getString(R.string.menu_title_operation));
	}

	/**
	 * Returns true only for the delete and edit items, and false for anything else.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.demand_comment_listview_delete:
			if (MineApp.user.isLogin()) {
				deleteComment(mi.position);
			} else {
				startActivityForResult(LoginActivity.newIntent(this),
						REQUIRE_CODE_LOGIN);
			}
			return true;

		case R.id.demand_comment_listview_edit:
			if (MineApp.user.isLogin()) {
				editComment(mi.position);
			} else {
				startActivityForResult(LoginActivity.newIntent(this),
						REQUIRE_CODE_LOGIN);
			}
			return true;

		}
		return false;
	}

	/**
	 * Rows from the last successful load, one map per comment, read through keys such as "text",
	 * "authorId", "authorName", "content" and "commentId". Row positions in the ListView index
	 * into it. It stays null until the first load.
	 */
	private ArrayList<HashMap<String, String>> commentList;
	private EditText comment;
	private ListView listview;
	/**
	 * Page entries with "pageId" and "pageName" keys. A non-empty list shows the pager, and its
	 * entries fill the page dialogs.
	 */
	private ArrayList<HashMap<String, String>> pagerList;
	private LinearLayout pager;
	/**
	 * Both stay null until turnPage or jumpPage sets them, and both are sent with every list
	 * request.
	 */
	private String pageId;
	private String pageNumber;
	private void initial() {
		demand = new Demand(MineApp.user.getUsername(), MineApp.user
				.getUserId(), MineApp.user.getPassword());
		findViewById(R.id.demandComment_button_publish).setOnClickListener(this);

		comment = (EditText) findViewById(R.id.demandComment_edittext_comment);
		ToolUtil.showSoftInput(this, comment);
		listview = (ListView) findViewById(R.id.demandComment_listview_comment);
		listview.setOnItemClickListener(this);
		registerForContextMenu(listview);
		ToolUtil.initialListView(this,listview);

		pager = (LinearLayout) findViewById(R.id.pager);
		findViewById(R.id.pager_button_turn).setOnClickListener(this);
		findViewById(R.id.pager_button_jump).setOnClickListener(this);
		// Starting as null makes the empty-list guards in reply, edit and delete return early
		// before the first load.
		pagerList = null;
		commentList = null;
	}

	private void parseIntent() {
		infoId = getIntent().getStringExtra(KEY_INFO);
	}

	private void setUserData() {
		demand.setPassword(MineApp.user.getPassword());
		demand.setUsername(MineApp.user.getUsername());
		demand.setUserId(MineApp.user.getUserId());

	}

	
	private void getData() {
		// Without an item id nothing is requested, and the list keeps the state initial gave it.
		if (infoId == null || infoId.equals("")) {
			return;
		}

		demand.commentList(this, infoId,
				pageId, pageNumber, new Module2.ResultListener() {

					@Override
					public void onFinish(int result, String message) {
       // On failure both pagerList and commentList keep their previous values and the views are
       // left unchanged.
       if (result != 0){
    	   return;
       }
       pagerList = demand.getPageList();
       if (pagerList != null && !pagerList.isEmpty()){
    	   pager.setVisibility(View.VISIBLE);
       }else{
    	   pager.setVisibility(View.GONE);
       }
       
       commentList = demand.getCommentList();
       // An empty or null comment list clears the ListView, so no rows from the last
       // successful load stay visible.
       if(commentList != null && !commentList.isEmpty()){
    	   // Each row shows its map's "text" value in list order, so a row's position equals its
    	   // index in commentList.
    	   ToolUtil.showListView(DemandCommentActivity.this,listview,arrayToString(commentList));
       
       }else{
    	   ToolUtil.initialListView(DemandCommentActivity.this,listview);
       }



					}
				});

	}

	/**
	 * Gives one entry per map, in order; a map without "text" yields a null entry.
	 */
	private String[] arrayToString(ArrayList<HashMap<String, String>> list) {
		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			result[i] = map.get("text");
		}
		return result;
	}

	private void publishComment() {
		String content = comment.getText().toString().trim();
		// Because of trim, input made only of whitespace also counts as empty.
		if (content.equals("")) {
			Toast.makeText(
					DemandCommentActivity.this,
					getString(R.string.demand_comment_content_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A new top-level comment is sent with an empty title, while replies pass the dialog
		// title.
		executePublishComment("",content);
	}

	private void replyComment(final int position) {
		if(commentList == null || commentList.isEmpty()){
			return;
		}
		// The title includes the replied-to author's name, and executePublishComment later sends
		// this same string as the comment title.
		final String title = getString(R.string.dialog_title_reply_demand_comment,commentList.get(position).get("authorName"));
		View edit = getLayoutInflater().inflate(R.layout.demand_reply_comment,
				new LinearLayout(this), false);
		final EditText edittext = (EditText) edit.findViewById(R.id.demand_reply_comment_edit);
		DialogUtil.showDialog(this, title,
				getString(R.string.dialog_message_reply_demand_comment), edit,
				getString(R.string.dialog_button_reply_comment),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                      String content = edittext.getText().toString().trim();
                      // Returning before dismiss means no request is sent for blank text.
                      if(content == null || content.equals("")){
                    	  Toast.makeText(DemandCommentActivity.this, R.string.demand_comment_content_empty, Toast.LENGTH_SHORT).show();
                    	  return;
                      }
                      dialog.dismiss();
						executePublishComment(title,content);
					}
				});
	}

	/**
	 * The server message is toasted for any result. On success the main input is cleared and the
	 * list reloaded.
	 */
	private void executePublishComment(String title, String comment) {
		demand.addComment(this, infoId, title, comment,
				new Module2.ResultListener() {

					@Override
					public void onFinish(int result, String message) {
						Toast.makeText(DemandCommentActivity.this, message, Toast.LENGTH_SHORT).show();
                       if (result == 0){
                    	   // The qualified field is needed here because the parameter named
                    	   // comment shadows it.
                    	   DemandCommentActivity.this.comment.setText("");
                    	   getData();
                       }
					}
				});
	}

	private void editComment(final int position) {
		if (commentList == null || commentList.isEmpty()){
			return ;
		}
        // "commentName" is sent unchanged with the new text, and the edit box starts filled with
        // the row's "content".
        final String name = commentList.get(position).get("commentName");
		View edit = getLayoutInflater().inflate(R.layout.demand_reply_comment,
				new LinearLayout(this), false);
		final EditText edittext = (EditText) edit
				.findViewById(R.id.demand_reply_comment_edit);
		edittext.setText(commentList.get(position).get("content"));
		// Editing also requires a loaded, non-empty page list; otherwise a toast appears and no
		// dialog opens.
		if (pagerList == null || pagerList.isEmpty()){
			Toast.makeText(DemandCommentActivity.this, getString(R.string.page_list_empty), Toast.LENGTH_SHORT)
			.show();
			return;
		}
		DialogUtil.showDialog(this,
				getString(R.string.dialog_title_edit_demand_comment),
				getString(R.string.dialog_message_edit_demand_comment), edit,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        String text = edittext.getText().toString().trim();
                        
                        if(text == null || text.equals("")){
                        	Toast.makeText(DemandCommentActivity.this, R.string.demand_comment_content_empty, Toast.LENGTH_SHORT).show();
                        	return;
                        }
                        
                        dialog.dismiss();

						demand.editComment(DemandCommentActivity.this, commentList.get(position).get("commentId"), name, text,
								new Module2.ResultListener() {

									@Override
									public void onFinish(int result,
											String message) {
										Toast.makeText(DemandCommentActivity.this, message, Toast.LENGTH_SHORT).show();
                                      if (result == 0){
                                    	  getData();
                                      }
									}
								});
					}
				});
	}

	/**
	 * After confirmation, the row's "commentId" is sent for deletion and the list reloads on
	 * success.
	 */
	private void deleteComment(final int position) {
		if (commentList == null || commentList.isEmpty()){
			return;
		}
		DialogUtil.showDialog(this,
				getString(R.string.dialog_title_delete_demand_comment),
				getString(R.string.dialog_message_delete_demand_comment),
				getString(R.string.dialog_button_delete_comment),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						demand.deleteComment(DemandCommentActivity.this,
								commentList.get(position).get("commentId"),
								new Module2.ResultListener() {
									
									@Override
									public void onFinish(int result, String message) {
                                       Toast.makeText(DemandCommentActivity.this, message, Toast.LENGTH_SHORT).show();
                                       if (result == 0){
                                    	   getData();
                                       }
									}
								});
					}
				});
	}

	/**
	 * Like arrayToString but with a caller-chosen key; turnPage uses it to list page names.
	 */
	private String[] stringArray(ArrayList<HashMap<String, String>> list,
			String key) {
		String[] s = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			s[i] = map.get(key);
		}
		return s;
	}

	/**
	 * The dialog lists the "pageName" values, so which is an index into pagerList.
	 */
	private void turnPage() {
		DialogInterface.OnClickListener dlg = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String id = pagerList.get(which).get("pageId");
				// An entry without a pageId is refused and the dialog stays open.
				if (id == null || id.equals("")){
					Toast.makeText(DemandCommentActivity.this, getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				// Picking the page already shown just closes the dialog, with no request.
				if (id.equals(pageId)){
					dialog.dismiss();
					return;
				}
				pageId = id;
				// Clears any number typed earlier in jumpPage, so only the chosen pageId selects
				// the page.
				pageNumber = "";
				dialog.dismiss();
				getData();
			}
		};
		
		if (pagerList == null || pagerList.isEmpty()){
			Toast.makeText(DemandCommentActivity.this, getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		DialogUtil.showDialog(this, getString(R.string.dialog_title_page), stringArray(pagerList, "pageName"), dlg);
	}
	
	/**
	 * The message shows the current page from Demand.getCurrentPage and the total,
	 * pagerList.size(). Typed text goes into pageNumber unchecked, pageId is kept, and empty input
	 * sends nothing.
	 */
	private void jumpPage() {
	
		
		View jump = getLayoutInflater().inflate(R.layout.pager_jump,
				new LinearLayout(this), false);
		final EditText edit = (EditText) jump.findViewById(R.id.pager_edittext_jump);
		
		DialogUtil.showDialog(this, getString(R.string.dialog_title_jump_page), getString(R.string.dialog_message_jump_page,
				Demand.getCurrentPage(pagerList, pageId, pageNumber), pagerList.size()), jump, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
                String number = edit.getText().toString();
                if (number == null || number.equals("")){
                	return;
                }
                pageNumber = number;
                dialog.dismiss();
                
                getData();
			}
		});
	}
}
