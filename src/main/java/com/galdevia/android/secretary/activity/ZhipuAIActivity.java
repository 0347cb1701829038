/*
 * Chat screen that sends user text through an AIInterface and shows the conversation as
 * alternating user and AI rows. datas backs the list, while the AI object keeps its own dialog map
 * with "user" and "system" lists; after each successful send, datas is rebuilt from that map. A
 * placeholder row stands in the AI slot while a reply is pending. isError marks a failed send: the
 * error text then fills the last row with a resend button, and the next typed send first drops the
 * unanswered user entry from the map.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.AIInterface;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.ZhipuAI;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 智谱AI活动
 */
public class ZhipuAIActivity extends BaseActivity{
	/**
	 * Keys into the map returned by ai.getDialogList(), set in initial().
	 */
	protected String key_user,key_model;
	/**
	 * Even positions are user text and odd positions AI text; the adapter's labels depend on this
	 * parity.
	 */
	protected ArrayList<String> datas;
	/**
	 * Set by sendMessage's callback and read by the send button and by the adapter to show the
	 * resend button.
	 */
	protected boolean isError;
	protected TextView initial;
	protected ListView content;
	protected MyAdapter adapter;
	protected EditText type;
	protected AIInterface ai;
	
	public static Intent newIntent(Context context){
		return new Intent(context,ZhipuAIActivity.class);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googleai);
		initial();
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.googleai,menu);
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		// Items other than the new-dialog action are left to BaseActivity.
		if(item.getItemId()!=R.id.action_new_dialog)
			return super.handleOptionItem(item);
		newDialog();
		return true;
	}

	/**
	 * 界面数据初始化
	 */
	void initial(){
		key_user="user";
		key_model="system";
		ai=new ZhipuAI(this,0);
		datas=new ArrayList<>();
		type=(EditText)findViewById(R.id.type);
		initial=(TextView)findViewById(R.id.initial);
		content=(ListView)findViewById(R.id.list);
		// datas was just created empty, so the placeholder view is shown and the list hidden at
		// start.
		if(datas==null||datas.isEmpty()){//对话界面数据未初始化完成或为空
			initial.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}else{
			initial.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
		adapter=new MyAdapter();
		content.setAdapter(adapter);
		content.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				showDetail(datas.get(position));
			}
		});
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String text=type.getText().toString();
				if(text==null||text.isEmpty()){
					Toast.makeText(ZhipuAIActivity.this,"请先输入要发送的内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// After a failure, the map still holds the user text that got no reply; removing
				// it keeps the user and model lists paired before the new text is added.
				if(isError){//上一次发送失败
					HashMap<String,ArrayList<String>> dialog_list=ai.getDialogList();
					if(dialog_list!=null&&dialog_list.get(key_user)!=null&&!dialog_list.get(key_user).isEmpty()){
						ArrayList<String> text_list=dialog_list.get(key_user);
						text_list.remove(text_list.size()-1);//把最后一个没有成功发送的对话删除，然后再次发送
					}
				}
				// If the AI object refuses the text, nothing is shown or sent and the input is
				// kept.
				boolean flag=ai.addUserContent(text);
				if(!flag){
					Toast.makeText(ZhipuAIActivity.this,"添加会话词语失败",Toast.LENGTH_SHORT).show();
					return;
				}
				type.setText("");
				ToolUtil.hideSoftInput(ZhipuAIActivity.this,type);
				initial.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				// The user row is added before sendMessage appends the placeholder, keeping the
				// user row at an even position.
				datas.add(text);
				sendMessage();
			}
		});
	}

	/**
	 * 开启新的对话
	 */
	private void newDialog(){
		datas.clear();
		adapter.notifyDataSetChanged();
		HashMap<String,ArrayList<String>> dialog_list=ai.getDialogList();
		// Only the lists inside the returned map are cleared; missing lists are skipped.
		if(dialog_list.get(key_model)!=null)
			dialog_list.get(key_model).clear();
		if(dialog_list.get(key_user)!=null)
			dialog_list.get(key_user).clear();
		if(datas==null||datas.isEmpty()){//对话界面数据未初始化完成或为空
			initial.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}else{
			initial.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
		Toast.makeText(this,"之前的会话已经被清除，你可以开始新一轮会话了",Toast.LENGTH_SHORT).show();
		type.setText("");
	}

	/**
	 * 把对话map转换为List
	 */
	private ArrayList<String> generateData(HashMap<String,ArrayList<String>> dialog_list){
		ArrayList<String> list_user=dialog_list.get(key_user);
		ArrayList<String> list_model=dialog_list.get(key_model);
		ArrayList<String> list_result=new ArrayList<>();
		// Pairs user[i] with model[i] and stops at the first user entry with no reply; for
		// example, 3 user and 2 model entries give u0, m0, u1, m1, u2.
		for(int i=0;i<list_user.size();i++){
			list_result.add(list_user.get(i));//用户说
			if(list_model!=null&&i<list_model.size())
				list_result.add(list_model.get(i));//AI说
			else break;
		}
		return list_result;
	}

	/**
	 * 显示对话的详细信息
	 */
	private void showDetail(String detail){
		if(detail==null||detail.isEmpty()) return;
		// Blank lines are dropped, and each remaining line becomes one dialog item.
		String[] lines=detail.split("\n");
		ArrayList<String> list=new ArrayList<>();
		for(String line : lines){
			if(line!=null&&!line.equals(""))list.add(line);
		}
		final String[] items=list.toArray(new String[]{});
		new AlertDialog.Builder(this).setTitle("会话详情").setItems(items,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();//点击任意项关闭
			}
		}).create().show();
	}

	/**
	 * 发送消息
	 */
	protected void sendMessage(){
		// The placeholder takes the AI slot so parity holds while waiting.
		datas.add("正在生成回复");
		adapter.notifyDataSetChanged();
		isError=false;
		ai.sendDialog(this,new Module2.ResultListener(){
			@Override
			public void onFinish(int errorCode,String error){
				// Any non-zero code is a failure; the placeholder is replaced by the error text
				// while the user row stays.
				if(errorCode!=0){//失败，不再更新数据列表，只显示失败的讯息
					datas.remove(datas.size()-1);
					datas.add(error);
					isError=true;
					adapter.notifyDataSetChanged();
					return;
				}
				isError=false;
				HashMap<String,ArrayList<String>> dialog_list=ai.getDialogList();
				// Rebuilding from the map, rather than appending, replaces the placeholder with
				// the actual reply.
				datas.clear();
				datas.addAll(generateData(dialog_list));
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 适配器
	 */
	protected class MyAdapter extends BaseAdapter{

		@Override
		public int getViewTypeCount(){
			return 2;
		}

		@Override
		public int getItemViewType(int position){
			// Row type follows position parity: 0 for user and 1 for AI.
			return position%2==0?0:1;
		}

		@Override
		public int getCount(){
			return datas.size();
		}

		@Override
		public Object getItem(int position){
			return datas.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			if(convertView==null)
				convertView=LayoutInflater.from(ZhipuAIActivity.this)
						.inflate(R.layout.googleai_list_item,parent,false);
			TextView who=(TextView)convertView.findViewById(R.id.googleai_item_role);
			TextView content=(TextView)convertView.findViewById(R.id.googleai_item_content);
			who.setText(getItemViewType(position)==0?"我 说：":"AI说:");
			content.setText(datas.get(position));
			Button resend=(Button)convertView.findViewById(R.id.googleai_item_resend);
			// The resend button shows only on the last row, which holds the error text after a
			// failure.
			if(isError&&position==datas.size()-1) resend.setVisibility(View.VISIBLE);
			else resend.setVisibility(View.GONE);
			resend.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Toast.makeText(ZhipuAIActivity.this,"正在重新生成结果", Toast.LENGTH_SHORT).show();
					// Drops the error row; sendMessage then adds a new placeholder and sends again
					// without adding the user text a second time.
					datas.remove(datas.size() - 1);
					sendMessage();
				}
			});
			//最后一条内容交由辅助功能朗读
			if(position == datas.size() - 1)
				content.announceForAccessibility(content.getText());
			return convertView;
		}
	}
}
