/*
 * Runs a dice betting game. initial loads the saved balance and the last visit day, grants a daily
 * bonus and wires the radio groups, whose onCheckedChanged sets isSize and value. start checks the
 * choice and the stake, locks the controls and starts a worker thread that rerolls diceValue and
 * posts ticks to mHandler. The last tick calls finished, which unlocks the controls, settles the
 * bet against total and saves it. The balance and the day are kept as plain text files in a dice
 * folder under the app's files directory.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.FileUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

/**
 * Dice betting screen. The coin balance lives in total and is written to total.data from
 * onDestroy and when a bet settles, so a balance change that ends without either is not stored.
 */
public class DiceActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
	private final String TIME_FILE="/time.data";
	private final String TOTAL_FILE="/total.data";
	private String PATH;
	/**
	 * Half-second ticks of the current roll, written by the worker thread and shown by mHandler as
	 * count/2 seconds.
	 */
	private int count;
	private int total;
	/**
	 * The chosen option: 1 for big or 2 for small in size mode, 1 to 6 in number mode, and 0 while
	 * nothing is chosen.
	 */
	private int value;
	/**
	 * Stake fixed in start and settled in finished.
	 */
	private int bet;
	/**
	 * Face on screen, rerolled by the worker thread on every tick; its value when the last tick is
	 * handled decides the bet.
	 */
	private int diceValue;
	private Button start;
	private EditText edit;
	private TextView dice;
	private TextView point;
	private TextView time;
	private RadioGroup mode;
	private RadioGroup size_mode;
	private RadioGroup number_mode;
	private SharedPreferences sp;
	private MediaPlayer player;
	/**
	 * True for the big/small mode and false for the exact-number mode; start and finished branch
	 * on it.
	 */
	private boolean isSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dice);
		
		initial();
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dice, menu);
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:{
			showHelp();
			return true;
		}
		}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(group.getId()){
		case R.id.mode:{
			// Changing mode resets value to 0, so start refuses to roll until a choice is made in
			// the group just shown.
			if(checkedId == R.id.size){
				size_mode.setVisibility(View.VISIBLE);
				number_mode.setVisibility(View.GONE);
				value = 0;
				isSize = true;
			}else if(checkedId == R.id.number){
				size_mode.setVisibility(View.GONE);
				number_mode.setVisibility(View.VISIBLE);
				value = 0;
				isSize = false;
			}
		}break;
		case R.id.size_mode:{
			if(checkedId == R.id.big){
				value = 1;
			}else if(checkedId == R.id.small){
				value = 2;
			}
		}break;
		case R.id.number_mode:{
			switch(checkedId){
			case R.id.one:{
				value = 1;
			}break;
			case R.id.two:{
				value = 2;
			}break;
			case R.id.three:{
				value = 3;
			}break;
			case R.id.four:{
				value = 4;
			}break;
			case R.id.five:{
				value = 5;
			}break;
			case R.id.six:{
				value = 6;
			}break;
			}
		}break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Writes the balance before the base teardown runs.
		putTotal();
		super.onDestroy();
	}
	
	private void initial(){
		PATH = getFilesDir()+"/dice";
		// Activity-scoped preferences hold only the notOnce flag, so the help dialog opens on each
		// creation until its button has been pressed once.
		sp = getPreferences(Context.MODE_PRIVATE);
		player = MediaPlayer.create(this, R.raw.dice);
		count = 0;
		if(!sp.getBoolean("notOnce", false)){
			showHelp();
		}
		
		isSize = true;
		bet = 0;
		diceValue = 0;
		total = 0;
		// getTotal yields 0 for a missing, empty or unreadable file, so a first run starts with 0
		// coins.
		total = getTotal();
		// getTime returns 0 when no day is stored, and checkTime counts 0 as earlier than today,
		// so the first visit also gets the bonus: 200 coins when logged in, 100 otherwise.
		if(checkTime(getTime())){
			if(MineApp.user.isLogin()){
				total +=200;
				Toast.makeText(DiceActivity.this, "赠送200金币", Toast.LENGTH_SHORT).show();
			}else{
				total +=100;
				Toast.makeText(DiceActivity.this, "赠送100金币", Toast.LENGTH_SHORT).show();
			}
		}
		// Today's day is stored on every creation, so a later visit on the same day is not earlier
		// and gets no second bonus.
		saveTime();
		value = 0;
		
		size_mode = (RadioGroup) findViewById(R.id.size_mode);
		number_mode = (RadioGroup) findViewById(R.id.number_mode);
		mode = (RadioGroup) findViewById(R.id.mode);
		mode.setOnCheckedChangeListener(this);
		size_mode.setOnCheckedChangeListener(this);
		number_mode.setOnCheckedChangeListener(this);
		
		point = (TextView) findViewById(R.id.point);
		time = (TextView) findViewById(R.id.time);
		point.setText(getString(R.string.point, total));
		
		dice = (TextView) findViewById(R.id.dice);
		
		start = (Button) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});
		edit = (EditText) findViewById(R.id.value);
	}
	
	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there and may
	 * touch views; 0xfe redraws the face and the elapsed seconds, and 0xff stops the sound and
	 * settles.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0xfe:{
				dice.setText(diceValue+"");
				time.setText(count/2+"秒");
			}break;
			case 0xff:{
				player.pause();
				finished();
			}break;
			}
		}
	};
	
	private void start(){
		if(isSize){
			// Size mode accepts only 1 or 2 and number mode only 1 to 6; 0 means no choice yet.
			if(value<1||value>2){
				Toast.makeText(DiceActivity.this, "请选择压大还是压小。", Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			if(value<1||value>6){
				Toast.makeText(DiceActivity.this, "请选择要压住的数字。", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if(edit.getText().toString().length()>0){
			int i=0;
			// Text that is not a number, or too large for an int, leaves i at 0 and is reported as
			// a stake below 1; for example "abc" gives 0 and the toast.
			try{
				i = Integer.valueOf(edit.getText().toString().trim());
			}catch(Exception ex){
				
			}
			if(i<1){
				Toast.makeText(DiceActivity.this, "压住的金币树不能小于1个。", Toast.LENGTH_SHORT).show();
				return;
			}else if(i>total){
				Toast.makeText(DiceActivity.this, "对不起，您的金币总数不够，您不能压住"+Integer.valueOf(i)+"个。",  Toast.LENGTH_SHORT).show();
				return;
			}
			bet = i;
			
			time.setText("0秒");
			// The sound loops until the 0xff message pauses it.
			player.start();
			player.setLooping(true);
			Random r = new Random(System.currentTimeMillis());
			// A first face is shown at once, before the first tick arrives.
			diceValue = Math.abs(r.nextInt())%6+1;
			dice.setText(diceValue+"");
			// Every input is disabled so that value, isSize and the stake cannot change while the
			// thread runs.
			start.setEnabled(false);
			ToolUtil.hideSoftInput(DiceActivity.this, edit);
			edit.setEnabled(false);
			findViewById(R.id.size).setEnabled(false);
			findViewById(R.id.number).setEnabled(false);
			findViewById(R.id.big).setEnabled(false);
			findViewById(R.id.small).setEnabled(false);
			findViewById(R.id.one).setEnabled(false);
			findViewById(R.id.two).setEnabled(false);
			findViewById(R.id.three).setEnabled(false);
			findViewById(R.id.four).setEnabled(false);
			findViewById(R.id.five).setEnabled(false);
			findViewById(R.id.six).setEnabled(false);
			new Thread(){
				@Override
				public void run() {
					// Timing: ticks of 500 ms raise count to 40 after 20 s, then ticks of 1000 ms
					// add 2 each, so count reaches 60 after 10 s more and the display runs from 0
					// to 30 seconds.
					count = 0;
					while(true){
						try {
							if(count<40){
								sleep(500);
								count++;
							}else{
								sleep(1000);
								count += 2;
							}
						} catch (InterruptedException e) {
							// An interrupted sleep skips this tick's count increment but still
							// rerolls and posts.
							e.printStackTrace();
						}
						Random r = new Random(System.currentTimeMillis());
						diceValue = Math.abs(r.nextInt())%6+1;
						// 0xfe is sent before 0xff on the last tick and the handler takes them in
						// order, so the face on screen is the one that gets settled.
						mHandler.sendEmptyMessage(0xfe);
						if(count>=60){
							mHandler.sendEmptyMessage(0xff);
							break;
						}
					}
				}
			}.start();
		}else{
			Toast.makeText(DiceActivity.this, "请输入压住的金币树。", Toast.LENGTH_SHORT).show();
			ToolUtil.showSoftInput(DiceActivity.this, edit);
		}
	}
	
	private void finished(){
		start.setEnabled(true);
		edit.setEnabled(true);
		findViewById(R.id.six).setEnabled(true);
		findViewById(R.id.five).setEnabled(true);
		findViewById(R.id.four).setEnabled(true);
		findViewById(R.id.three).setEnabled(true);
		findViewById(R.id.two).setEnabled(true);
		findViewById(R.id.one).setEnabled(true);
		findViewById(R.id.small).setEnabled(true);
		findViewById(R.id.big).setEnabled(true);
		findViewById(R.id.number).setEnabled(true);
		findViewById(R.id.size).setEnabled(true);
		
		// Size bets pay even money: big wins on 4 to 6 and small on 1 to 3. A number bet wins
		// three times the stake or loses the stake; for example 10 coins on 5 with a roll of 5
		// adds 30, and a roll of 2 takes away 10.
		if(isSize){
			if(value == 1){
				if(diceValue>3){
					total+= bet;
					point.setText(getString(R.string.point,total));
					Toast.makeText(DiceActivity.this, getString(R.string.bigWin,diceValue,bet), Toast.LENGTH_SHORT).show();
				}else if(diceValue<4){
					total-= bet;
					point.setText(getString(R.string.point,total));
					Toast.makeText(DiceActivity.this, getString(R.string.bigLose,diceValue,bet), Toast.LENGTH_SHORT).show();
				}
			}else if(value == 2){
				if(diceValue<4){
					total+= bet;
					point.setText(getString(R.string.point,total));
					Toast.makeText(DiceActivity.this, getString(R.string.smallWin,diceValue,bet), Toast.LENGTH_SHORT).show();
				}else if(diceValue>3){
					total-= bet;
					point.setText(getString(R.string.point,total));
					Toast.makeText(DiceActivity.this, getString(R.string.smallLose,diceValue,bet), Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			if(value == diceValue){
				total += bet*3;
				point.setText(getString(R.string.point,total));
				Toast.makeText(DiceActivity.this, getString(R.string.numberWin,diceValue,value,bet*3), Toast.LENGTH_SHORT).show();
			}else{
				total -= bet;
				point.setText(getString(R.string.point,total));
				Toast.makeText(DiceActivity.this, getString(R.string.numberLose,diceValue,value,bet), Toast.LENGTH_SHORT).show();
			}
		}
		// The settled balance is saved right away.
		putTotal();
	}
	
	//l 为 年*10000+月*100+日 形式的日期，早于今天时返回true
	private boolean checkTime(long l){
		// 0 is what getTime returns when no day is stored, and it counts as earlier than today.
		if(l==0){
			return true;
		}
		boolean f = false;
		Calendar c = Calendar.getInstance();
		// Splits l = year*10000 + month*100 + day: d is the last two digits, m the two before
		// them, y the rest; the month is the zero-based Calendar.MONTH, as saveTime writes it.
		int d = (int)(l%100);
		int m = (int)((l%10000-d)/100);
		int y = (int)((l-d-m*100)/10000);
		// An earlier year makes f true; otherwise an earlier month does, and otherwise an earlier
		// day of the month.
		if(y < c.get(Calendar.YEAR)){
			f = true;
		}else{
			if(m < c.get(Calendar.MONTH) ){
				f = true;
			}else{
				if(d < c.get(Calendar.DATE)){
					f = true;
				}
			}
		}
		return f;
	}
	
	private void saveTime(){
		Calendar c = Calendar.getInstance();
		long l = 0;
		// Packs the year, the zero-based month and the day into the same decimal layout that
		// checkTime takes apart.
		l = c.get(Calendar.YEAR)*10000+c.get(Calendar.MONTH)*100+c.get(Calendar.DATE);
		putTime(l);
	}
	
	private void showHelp(){
		DialogUtil.showDialog(this,getString(R.string.dialog_title_help),getString(R.string.dialog_message_help),getString(R.string.dialog_button_know),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set only when the dialog's button is pressed.
				sp.edit().putBoolean("notOnce", true).commit();
				dialog.dismiss();
			}});
	}
	private long getTime(){
		long l = 0;
		String s = "";
		File f = new File(PATH+TIME_FILE);
		// A missing file, empty text or an unparsable number each give 0.
		if(!f.exists()){
			return l;
		}
		s = FileUtil.getData(f.toString());
		if(s == null ||s.equals("")){
			return l;
		}
		try{
			l = Long.valueOf(s.trim());
		}catch(Exception ex){
			
		}
		return l;
	}
	private int getTotal(){
		int i = 0;
		String s = "";
		File f = new File(PATH+TOTAL_FILE);
		// A missing file, empty text or an unparsable number each give a balance of 0.
		if(!f.exists()){
			return i;
		}
		s = FileUtil.getData(f.toString());
		if(s == null ||s.equals("")){
			return i;
		}
		try{
			i = Integer.valueOf(s.trim());
		}catch(Exception ex){
			
		}
		return i;
	}
	
	private void putTime(long l){
		// Creates the dice folder under the files directory, when it is absent, before writing
		// into it.
		File f = new File(PATH);
		if(!f.exists()){
			f.mkdirs();
		}
		FileUtil.putData(PATH+TIME_FILE, l+"");
	}
	private void putTotal(){
		File f = new File(PATH);
		if(!f.exists()){
			f.mkdirs();
		}
		FileUtil.putData(PATH+TOTAL_FILE, total+"");
	}
}
