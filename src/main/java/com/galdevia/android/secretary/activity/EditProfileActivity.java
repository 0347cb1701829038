/*
 * Edits the signed-in user's profile. The account name is shown read-only, birthday, sex and
 * origin are chosen through dialogs, and the password, new password, email, phone and QQ fields
 * are typed in. initial() fills the views from the global MineApp.user and builds tempUser;
 * saveProfile() loads the edited values into tempUser and sends them through its edit request.
 * Only when that request reports error code 0 are the values copied back into MineApp.user, so a
 * failed save leaves the global user unchanged. Most entered values are kept in the instance state
 * bundle and put back in onCreate after initial() has set the defaults.
 */
package com.galdevia.android.secretary.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.User;
import com.galdevia.android.secretary.tool.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 功能说明：编辑个人信息页面
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Codes passed to alert() to pick which dialog opens: the discard confirm, the sex list or the
	 * origin list.
	 */
	private final int EDITPROFILE_CANCEL = 1;
	private final int EDITPROFILE_SEX = 2;
	private final int EDITPROFILE_COMEFROM = 3;
	
	/**
	 * These three fields hold the current choices between the dialogs and saveProfile(); the
	 * button texts only display them.
	 */
	private String sexString;
	private String comeFromString;
	private Date birthdayDate;
	private Button birthday;
	private Button sex;
	private Button comeFrom;
	private EditText qqNumber;
	private EditText phoneNumber;
	private EditText email;
	private EditText password;
	private EditText newPassword;
	/**
	 * Request object for the edit call, separate from MineApp.user so unsaved changes never reach
	 * the global user.
	 */
	private User tempUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		// Runs before the restore because the restore writes into views that initial() creates.
		initial();

		//有来自savedInstanceState的恢复数据的情况
		if (savedInstanceState != null && !isFinishing()) {
			//获取重建前的密码
			String newPassword = savedInstanceState.getString("password");
			//有输入密码时才恢复
			if (!newPassword.equals("")) {
				password.setText(newPassword);
			}
			//获取重建前的新密码
			newPassword = savedInstanceState.getString("newPassword");
			if (!newPassword.equals("")) {
				this.newPassword.setText(newPassword);
			}
			//获取重建前的用户填写的email
			String temp = savedInstanceState.getString("email");
			if (!temp.equals("")) {
				email.setText(temp);
			}
			//获取重建前的用户填写的phoneNumber
			temp = savedInstanceState.getString("phoneNumber");
			if (!temp.equals("")) {//控件为EditText类型
				phoneNumber.setText(temp);
			}
			//获取重建前的用户填写的qqNumber
			temp = savedInstanceState.getString("qqNumber");
			if (!temp.equals("")) {//控件为EditText类型
				qqNumber.setText(temp);
			}
			//获取重建前的用户选择的sex
			temp = savedInstanceState.getString("sex");
			//若有选择性别则设置按钮文本为其
			if (!temp.equals("")) {
				// Only sex is restored here; comeFromString is not in the bundle, so after
				// recreation it holds the value that initial() read from MineApp.user.
				sexString = temp;
				sex.setText(temp);
			}
			//生日部分类似
			Date date = (Date) savedInstanceState.getSerializable("birthday");

			// Null when no birthday was set or the user chose the secret option.
			if (date != null) {
				birthdayDate = date;
				// 设置默认格式
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",	Locale.getDefault());
				String tem = formatter.format(date);
				if (!tem.equals("")) {
					birthday.setText(tem);
				}
			}
		}
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_profile, menu);
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		int id = item.getItemId();

		// 处理标题栏中的保存按钮
		if (id == R.id.action_save) {
			saveProfile();
			return true;
		}

		return false;
	}

	@Override
	protected void returnOption() {
		alert(EDITPROFILE_CANCEL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//执行数据保存
		super.onSaveInstanceState(outState);

		// Empty strings are stored on purpose so the restore in onCreate finds every key.
		outState.putString("password", password.getText().toString());
		outState.putString("newPassword", newPassword.getText().toString());
		outState.putString("email", email.getText().toString());
		outState.putString("qqNumber", qqNumber.getText().toString());
		outState.putString("phoneNumber", phoneNumber.getText().toString());
		outState.putString("sex", sexString);
		outState.putSerializable("birthday", birthdayDate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		//点击手机自带的返回按钮，实现点击 返回按钮
		case KeyEvent.KEYCODE_BACK:
			alert(EDITPROFILE_CANCEL);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//性别按钮根据EDITPROFILE_SEX弹出选择弹窗
		case R.id.editProfile_button_sex:
			alert(EDITPROFILE_SEX);
			break;
		//来源按钮根据EDITPROFILE_COMEFROM弹出选择弹窗
		case R.id.editProfile_button_comeFrom:
			alert(EDITPROFILE_COMEFROM);
			break;
		//生日按钮执行生日弹窗
		case R.id.editProfile_button_birthday:
			birthday();
			break;

		default:
			break;
		}
	}

	private void initial() {
		
		//初始化用户名信息
		TextView account = (TextView) findViewById(R.id.editProfile_textview_account);
		// With no username the activity finishes at once and later fields stay null; onCreate
		// then skips the restore code.
		if (MineApp.user.getUsername().equals("")) {
			Toast.makeText(EditProfileActivity.this,
					getString(R.string.editprofile_account_empty),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			account.setText(MineApp.user.getUsername());
		}

		//设置默认生日，性别和来源
		birthday = (Button) findViewById(R.id.editProfile_button_birthday);
		birthday.setOnClickListener(this);
		if ((birthdayDate = MineApp.user.getBirthday()) != null) {
			// 设置默认格式
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			String tem = formatter.format(birthdayDate);
			birthday.setText(tem);
		} else {
			birthday.setText(getString(R.string.editProfile_textview_birthday));
		}

		sex = (Button) findViewById(R.id.editProfile_button_sex);
		sex.setOnClickListener(this);
		// The assignment keeps sexString in step with the stored value before the empty check
		// picks the button text.
		if (!(sexString = MineApp.user.getSex()).equals("")) {
			sex.setText(sexString);
		} else {
			sex.setText(getString(R.string.editProfile_textview_sex));
		}

		comeFrom = (Button) findViewById(R.id.editProfile_button_comeFrom);
		comeFrom.setOnClickListener(this);
		if (!(comeFromString = MineApp.user.getComeFrom()).equals("")) {
			comeFrom.setText(comeFromString);
		} else {
			comeFrom.setText(getString(R.string.editProfile_textview_comeFrom));
		}

		//初始化密码显示效果
		password = (EditText) findViewById(R.id.editProfile_edittext_password);
		// While empty, the field's content description carries the hint text for accessibility;
		// once text is typed it is cleared.
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (password.getText().toString().equals("")) {
					password.setContentDescription(getString(R.string.editProfile_edittext_hint_password));
				} else {
					password.setContentDescription("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Setting empty text after the watcher is attached fires onTextChanged, so the description
		// is set from the start.
		password.setText("");
		//初始化新密码显示效果
		newPassword = (EditText) findViewById(R.id.editProfile_edittext_newPassword);
		newPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (newPassword.getText().toString().equals("")) {
					newPassword.setContentDescription(getString(R.string.editProfile_edittext_hint_newPassword));
				} else {
					newPassword.setContentDescription("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		newPassword.setText("");
		//初始化邮箱信息
		email = (EditText) findViewById(R.id.editProfile_edittext_email);
		if (!MineApp.user.getEmail().equals("")) {
			email.setText(MineApp.user.getEmail());
		}
		//初始化电话号码信息
		phoneNumber = (EditText) findViewById(R.id.editProfile_edittext_phoneNumber);
		qqNumber = (EditText) findViewById(R.id.editProfile_edittext_qqNumber);

		if (!MineApp.user.getPhoneNumber().equals("")) {
			phoneNumber.setText(MineApp.user.getPhoneNumber());
		}
		if (!MineApp.user.getQqNumber().equals("")) {
			qqNumber.setText(MineApp.user.getQqNumber());
		}
		//拿USER的数据生成临时用户对象，便于请求等操作
		tempUser = new User(EditProfileActivity.this, 0);
		tempUser.setUsername(MineApp.user.getUsername());
		tempUser.setUserId(MineApp.user.getUserId());

	}
	
	/**
	 * 使用提示框，单选选择时
	 * 设置按钮上显示选中后的内容
	 * @param i 内容种类编号
	 */
	private void alert(int i) {
		//sex的信息选择
		final String[] dialog_sex = getResources().getStringArray(R.array.dialog_item_sex);
		final String[] dialog_comeFrom = getResources().getStringArray(R.array.dialog_item_comeFrom);
		
		switch (i) {
		case EDITPROFILE_CANCEL:
			//点击返回按钮或退出按钮(点击系统自带物理按钮)
			DialogUtil.showDialog(EditProfileActivity.this,
					getString(R.string.dialog_title_alert),
					getString(R.string.dialog_message_canceled_editprofile),
					getString(R.string.dialog_button_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							setResult(RESULT_CANCELED);
							dialogInterface.dismiss();
							finish();
						}
					});
			break;
		case EDITPROFILE_SEX:
			//性别单选窗口
			DialogUtil.showDialog(EditProfileActivity.this,
					getString(R.string.dialog_title_sex), dialog_sex,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// which is the index of the tapped item in the same string array the
							// dialog was built from.
							sexString = dialog_sex[which];
							sex.setText(sexString);
							dialogInterface.dismiss();
						}
					});
			break;
		case EDITPROFILE_COMEFROM:
			//来源单选窗口
			DialogUtil.showDialog(
					EditProfileActivity.this,
					getString(R.string.dialog_title_comeFrom), dialog_comeFrom,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							comeFromString = dialog_comeFrom[which];
							comeFrom.setText(comeFromString);
							dialogInterface.dismiss();
						}
					});
			break;

		default:
			break;
		}
	}

	/**
 	 * 功能描述：保存个人信息
 	 */
	private void saveProfile() {
		// The current password is required for every save, even when only email or phone changed.
		if (password.getText().toString().equals("")) {
			Toast.makeText(EditProfileActivity.this,
					getString(R.string.dialog_message_password_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}
		//设置修改信息时的原密码
		tempUser.setPassword(password.getText().toString());
		// Set on every save, so a new password from an earlier failed save is not sent again; an
		// empty one is not sent, and the success handler then keeps the stored password.
		tempUser.setNewPassword(newPassword.getText().toString());
		tempUser.setEmail(email.getText().toString());
		tempUser.setQqNumber(qqNumber.getText().toString());
		tempUser.setPhoneNumber(phoneNumber.getText().toString());
		tempUser.setComeFrom(comeFromString);
		tempUser.setSex(sexString);
		tempUser.setBirthday(birthdayDate);

		Module2.ResultListener listener = new Module2.ResultListener() {

			@Override
			public void onFinish(int requestCode, String returnValue) {
				if (tempUser.getErrorCode() == 0) {
					Toast.makeText(EditProfileActivity.this,
							getString(R.string.editProfile_success),
							Toast.LENGTH_SHORT).show();
					//修改成功，更新全局唯一静态USER的各项信息
					if (!tempUser.getNewPassword().equals("")) {
						MineApp.user.setPassword(tempUser.getNewPassword());
						if (MineApp.user.isRememberPassword(EditProfileActivity.this)) {
							MineApp.user.rememberPassword(EditProfileActivity.this);
						}
					}
					MineApp.user.setEmail(tempUser.getEmail());
					MineApp.user.setQqNumber(tempUser.getQqNumber());
					MineApp.user.setPhoneNumber(tempUser.getPhoneNumber());
					MineApp.user.setComeFrom(tempUser.getComeFrom());
					MineApp.user.setSex(tempUser.getSex());
					MineApp.user.setBirthday(tempUser.getBirthday());
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(EditProfileActivity.this,
							tempUser.getErrorMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

		};

		tempUser.edit(EditProfileActivity.this, listener);// 请求编辑的接口

	}

	/**
 	 * 功能描述：生日选择弹框中的三个按钮被重写，以设置其功能
 	 */
	private void birthday() {
		// Starts at the current date and time; when no birthday exists the inputs stay blank, and
		// the time of day from here remains in the saved date.
		Calendar calendar = Calendar.getInstance();
		final View alert_view = getLayoutInflater().inflate(
				R.layout.birthday_dialog,
				(ViewGroup) findViewById(android.R.id.content), false);
		final EditText year = (EditText) alert_view.findViewById(R.id.year);
		final EditText month = (EditText) alert_view.findViewById(R.id.month);
		final EditText day = (EditText) alert_view.findViewById(R.id.day);
		if (birthdayDate != null) {
			//已经有生日信息，编辑时输入框填入之前的信息
			calendar.setTime(birthdayDate);
			year.setText(String.valueOf(calendar.get(Calendar.YEAR)));
			// Calendar months count from 0, so a stored 1990-03-15 fills the inputs with 1990, 3
			// and 15.
			month.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
			day.setText(String.valueOf(calendar.get(Calendar.DATE)));
		}

		final Dialog dialog = DialogUtil.showDialog(EditProfileActivity.this,
				"生日",
				"请分别输入出生年、月、日",
				alert_view);
		// 确定按钮，按输入设置生日并关闭弹框，未填写的项按0处理后再限定范围
		alert_view.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empty inputs stay 0 and are then raised to the lower bounds below.
						int mYear = 0;
						int mMonth = 0;
						int mDay = 0;
						//获取用户设置当前 年月日
						String yearString = year.getText().toString();
						if (yearString.length() != 0) {
							mYear = Integer.valueOf(yearString);
						}
						String monthString = month.getText().toString();
						if (monthString.length() != 0) {
							mMonth = Integer.valueOf(monthString);	
						}
						String dayString = day.getText().toString();
						if (dayString.length() != 0) {
							mDay = Integer.valueOf(dayString);
						}

						//将用户输入的年月日限定在有效范围内
						if (mYear < 1900) {
							mYear = 1900;
						} else if (mYear > 2100) {
							mYear = 2100;
						}
						if (mMonth < 1) {
							mMonth = 1;
						} else if (mMonth > 12) {
							mMonth = 12;
						}
						if (mDay < 1) {
							mDay = 1;
						} else if (mDay > 31) {
							mDay = 31;
						}

						//Calendar类里月份从0开始，所以需要-1
						calendar.set(Calendar.YEAR, mYear);
						calendar.set(Calendar.MONTH, mMonth - 1);
						calendar.set(Calendar.DATE, mDay);
						
						birthdayDate = calendar.getTime();

						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault());
						String tem = formatter.format(birthdayDate);
						birthday.setText(tem);
						dialog.dismiss();
					}
				});
		//取消按钮，关闭弹框
		alert_view.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
		//保密按钮，设置生日为空
		alert_view.findViewById(R.id.secret).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null birthday is sent as such on the next save and shows the
						// placeholder text.
						birthdayDate = null;
						birthday.setText(getString(R.string.editProfile_textview_birthday));
						dialog.dismiss();
					}
				});

	}

}
