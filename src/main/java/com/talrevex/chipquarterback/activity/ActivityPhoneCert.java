/*
 * Runs a phone verification screen where the user enters a mobile number, requests an SMS code,
 * then submits that code to the server. A send tap either asks for a new code directly or, when
 * the number differs from the one stored under "member_phone", first updates the number and
 * requests the code from that call's success handler. Each request is built the same way: fields
 * and a checksum from one SecurityUtil, JSON encrypted with the api name, posted with that name as
 * "txid". A 60-second countdown on the handler locks the send button between requests, and its
 * lock flag survives recreation through "Lock_OTP".
 */
package com.talrevex.chipquarterback.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultOTP;
import com.talrevex.chipquarterback.domain.result.ItemResultRegister;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

public class ActivityPhoneCert extends Activity {
	/**
	 * Set to this activity in onCreate; the listeners and request helpers use it for resources,
	 * dialogs and HTTP calls.
	 */
	private Context context;

	private SharedPreferences preferences;
	/**
	 * Main-thread handler that drives countdownTask; onDestroy clears its pending runs.
	 */
	private Handler handler = new Handler();

	private LinearLayout mainLayout, registerLayout;
	private EditText phoneInput, otpInput;
	private TextView sendOtpView;
	/**
	 * accountExists is written only by the check-account and register listeners; otpUnlocked is
	 * set to the inverse of otpLocked once, in onCreate.
	 */
	private Boolean accountExists, otpUnlocked = false;
	/**
	 * True while a countdown runs; the send listener refuses to act while it is set.
	 */
	private Boolean otpLocked = true;

	private View.OnClickListener sendOtpClickListener, submitOtpClickListener;
	/**
	 * remainingSeconds starts equal to countdownSeconds and is reset to it when a countdown ends,
	 * so the send listener reads that equality as "no countdown running"; countdownSeconds also
	 * gives the send listener its delay of 60 * 1000 = 60000 ms.
	 */
	private int countdownSeconds = 60, remainingSeconds = countdownSeconds;
	/**
	 * Number last stored on the device; compared with the typed number to choose between
	 * requesting a code and updating the phone first.
	 */
	private String savedPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_phone_cert);

		context = ActivityPhoneCert.this;
		preferences = getSharedPreferences(SetResolution.PREFERENCE_NAME, MODE_PRIVATE);
		// Asks for both SMS permissions together when either one is missing; the request is
		// asynchronous, so onCreate carries on either way.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 1);
		}
		// A fresh launch reads the lock from the intent, a recreated one from the saved bundle;
		// both default to locked, so a launch without the extra starts with a countdown.
		if (savedInstanceState == null) {
			otpLocked = getIntent().getBooleanExtra("Lock_OTP", true);
		} else {
			otpLocked = savedInstanceState.getBoolean("Lock_OTP", true);
		}
		otpUnlocked = !otpLocked;

		// Listeners must exist before buildLayout, which attaches them to the views it creates;
		// the dialog flag passed is true when the screen opens locked.
		initClickListeners(Boolean.valueOf(!otpUnlocked));
		buildLayout();
		// When locked, the countdown starts at once; its first run already shows 59 on the send
		// button.
		if (!otpUnlocked) {
			handler.post(countdownTask);
		}

		// Read after buildLayout because phoneInput only exists once the phone row is built; a
		// missing preference leaves the field empty.
		savedPhone = preferences.getString("member_phone", "");
		phoneInput.setText(savedPhone);
	}

	@Override
	protected void onDestroy() {
		// Removes a pending countdown step so no delayed run touches the views after the activity
		// is destroyed.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the lock flag is saved; remainingSeconds is not, so a recreated locked screen
		// counts down again from 60.
		outState.putBoolean("Lock_OTP", otpLocked);
	}

	/**
	 * Asks the server to send a new SMS code to the member. The checksum comes from appendAndHash
	 * after the earlier append calls on the same SecurityUtil, ending with "A" and the api name,
	 * so the order of these calls is part of what is hashed; verifyOtp and updatePhone follow the
	 * same pattern. The reply goes to reSendOtpApiFinishListener.
	 */
	private void requestOtp(String memberToken) {
		HttpApiUtil apiUtil = new HttpApiUtil(context);
		String apiName = context.getString(R.string.api_re_otp);
		SecurityUtil securityUtil = new SecurityUtil();
		ItemResultMember item = new ItemResultMember();

		item.memberToken = securityUtil.append(memberToken);
		item.deviceToken = securityUtil.append(AppUtil.getFcmToken());
		item.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
		securityUtil.append("A");
		item.checksum = securityUtil.appendAndHash(apiName);

		String json = new Gson().toJson(item);
		// The JSON body is encrypted with the api name as second argument, and the same name is
		// sent as "txid".
		json = SecurityUtil.encrypt(json, apiName);
		RequestParams params = new RequestParams();
		params.add("data", json);
		params.add("txid", apiName);
		apiUtil.setFinishListener(reSendOtpApiFinishListener);
		apiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
	}

	private void initClickListeners(Boolean showDlgMsg) {
		// Send-code listener with a delay of 60000 ms. Each path that sends nothing resets its
		// last click time to 0 so the next tap is not blocked by that delay.
		sendOtpClickListener = new DelayClickListener(context, countdownSeconds * 1000, showDlgMsg) {
			@Override
			public void onDelayedClick(View v) {
				// All three checks must pass: idle label with no countdown suffix,
				// remainingSeconds back at 60, and not locked. During a countdown the label
				// carries a suffix such as "(42)", so the first check already fails.
				boolean allowClick = "發送驗證碼".equals(sendOtpView.getText().toString());
				allowClick = allowClick && (remainingSeconds == countdownSeconds);
				allowClick = allowClick && !otpLocked;
				if (allowClick) {
					if ("".equals(
							phoneInput.getText().toString().trim())) {
						new AlertDialog().show(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入手機號碼 !");
						((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
						return;
					}
					// Accepts only trimmed text that starts with "09" and is exactly 10
					// characters, e.g. "0912345678" passes while "912345678" fails.
					if (phoneInput.getText().toString().trim().startsWith("09") &&
							phoneInput.getText().toString().trim().length() == 10) {
						// With an empty member token nothing is sent; the click time is reset so
						// the button works again.
						String memberToken = AppUtil.getMemberToken(context);
						if (!"".equals(memberToken)) {
							// Same number as stored requests a code at once; a different number is
							// updated first, and resetPhoneApiFinishListener requests the code
							// after that succeeds.
							if (savedPhone.equals(phoneInput.getText().toString().trim())) {
								requestOtp(memberToken);
							} else {
								updatePhone(memberToken, phoneInput.getText().toString().trim());
							}
						} else {
							((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
						}
					} else {
						new AlertDialog().show(context, context.getString(R.string.alert_button_ok), null, null, null, "手機格式有誤 !");
						((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
					}
				} else {
					((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
				}
			}
		};
		// Submit listener built with a delay of 1500; it needs both the phone and the code fields
		// non-empty, and with an empty member token it sends nothing and shows no message.
		submitOtpClickListener = new DelayClickListener(1500) {
			@Override
			public void onDelayedClick(View v) {
				if (!"".equals(otpInput.getText().toString().trim()) && !"".equals(phoneInput.getText().toString().trim())) {
					String memberToken = AppUtil.getMemberToken(context);
					if (!"".equals(memberToken)) {
						verifyOtp(memberToken);
					}
				} else {
					// Shown whenever either field is empty, including when only the phone is
					// missing.
					new AlertDialog().show(context, context.getString(R.string.alert_button_ok), null, null, null, "驗證碼不得為空 !");
				}
			}
		};
	}

	/**
	 * Sizes come from the stored SCALE_RATIO; the title height is 50 * ratio, e.g. 100 px at a
	 * ratio of 2.0.
	 */
	private void buildLayout() {
		mainLayout = (LinearLayout) findViewById(R.id.phone_cert_layout);
		registerLayout = (LinearLayout) findViewById(R.id.phone_cert_register_layout);
		// A missing SCALE_RATIO reads as 0 and gives no padding.
		registerLayout.setPadding((int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0) * 30), 0, (int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0) * 30), 0);
		registerLayout.setFocusable(true);
		registerLayout.setFocusableInTouchMode(true);

		TextView phoneTitleView = (TextView) findViewById(R.id.phone_cert_title_view);
		LinearLayout.LayoutParams phoneTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
		phoneTitleView.setGravity(Gravity.CENTER);
		phoneTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		phoneTitleView.setTextColor(Color.WHITE);
		phoneTitleView.getPaint().setFakeBoldText(true);
		phoneTitleView.setText("手機驗證");
		phoneTitleView.setLayoutParams(phoneTitleParams);

		// Each row assigns its own fields: the phone row sets phoneInput and sendOtpView, the code
		// row sets otpInput, and onCreate, the listeners and countdownTask rely on them.
		addInputRow("行動電話", "請輸入您的手機", "範例:0912-345-567 輸入完畢後請點選發送驗證碼");
		addInputRow("行動電話驗證碼", "請輸入您的驗證碼", "輸入手機訊息所收到之驗證碼，並點選驗證碼");

		//**********功能按鈕
		Button button = new Button(context);
		// The submit button goes into mainLayout, not the padded registerLayout, and is the only
		// view wired to submitOtpClickListener.
		LinearLayout.LayoutParams BtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		BtnParams.setMargins(0, 0, 0, Utils.dpToPx(0, context));
		BtnParams.gravity = Gravity.CENTER_HORIZONTAL;
		button.setBackgroundResource(R.color.pink);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setText("提交驗證碼");
		button.setOnClickListener(submitOtpClickListener);
		mainLayout.addView(button, BtnParams);
	}

	/**
	 * Adds a label, an input row, a 1 dp white divider and an optional note to registerLayout.
	 * What goes in the row is chosen by comparing typeText with fixed labels, so a label that
	 * matches none gives a plain input with no filter, icon or button.
	 */
	private void addInputRow(String typeText, String hintText, String notiText) {
		TextView labelView = new TextView(context);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelView.setPadding(0, (int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0) * 10), 0, 0);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		labelView.setTextColor(Color.WHITE);
		labelView.setText(typeText);
		registerLayout.addView(labelView, labelParams);

		LinearLayout inputLayout = new LinearLayout(context);
		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		registerLayout.addView(inputLayout, inputLayoutParams);

		if ("行動電話".equals(typeText)) {
			ImageView iconView = new ImageView(context);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Utils.dpToPx(18, context), Utils.dpToPx(18, context));
			iconParams.setMargins(Utils.dpToPx(4, context), 0, Utils.dpToPx(4, context), 0);
			iconParams.gravity = Gravity.CENTER_VERTICAL;
			iconView.setImageResource(R.mipmap.ico_head_edit);
			inputLayout.addView(iconView, iconParams);
		}

		EditText inputView = new EditText(context);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editParams.weight = 1f;

		if ("帳號".equals(typeText)) {
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		}
		// Phone row input holds at most 10 characters and opens the phone keypad.
		if ("行動電話".equals(typeText)) {
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			inputView.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		if ("設定密碼".equals(typeText)) {
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		}
		if ("再次輸入設定密碼".equals(typeText)) {
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		}

		inputView.setBackgroundColor(Color.TRANSPARENT);
		inputView.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		inputView.setSingleLine();
		inputView.setHint(hintText);

		inputLayout.addView(inputView, editParams);

		if ("帳號".equals(typeText)) {
		}
		if ("行動電話".equals(typeText)) {
			phoneInput = inputView;
		}
		if ("行動電話驗證碼".equals(typeText)) {
			otpInput = inputView;
		}
		if ("設定密碼".equals(typeText)) {
		}
		if ("再次輸入設定密碼".equals(typeText)) {
		}

		if ("帳號".equals(typeText)) {
			TextView btnView = new TextView(context);
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnView.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(5, context), Utils.dpToPx(10, context), Utils.dpToPx(5, context));
			btnView.setBackgroundResource(R.drawable.bg_circle_blue_deep);
			btnView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btnView.setTextColor(Color.WHITE);
			btnView.setText("驗證");
			btnView.setOnClickListener(sendOtpClickListener);
			inputLayout.addView(btnView, btnParams);
		}
		// The send button is created only for the phone row and is the view countdownTask relabels
		// each second.
		if ("行動電話".equals(typeText)) {
			sendOtpView = new TextView(context);
			LinearLayout.LayoutParams AuthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sendOtpView.setPadding(Utils.dpToPx(15, context), Utils.dpToPx(3, context), Utils.dpToPx(15, context), Utils.dpToPx(3, context));
			sendOtpView.setBackgroundResource(R.drawable.bg_button_black_80);
			sendOtpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			sendOtpView.setTextColor(Color.WHITE);
			sendOtpView.setText("發送驗證碼");
			sendOtpView.setOnClickListener(sendOtpClickListener);
			inputLayout.addView(sendOtpView, AuthParams);
		}
		View lineView = new View(context);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, context));
		lineView.setBackgroundColor(Color.WHITE);
		registerLayout.addView(lineView, lineParams);

		// An empty note string adds no note view.
		if (!"".equals(notiText)) {
			TextView textView = new TextView(context);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setPadding(0, Utils.dpToPx(5, context), 0, (int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0) * 10));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTextColor(Color.WHITE);
			textView.setText(notiText);
			registerLayout.addView(textView, textParams);
		}
	}

	/**
	 * Submits the typed code; the code is appended first, before the member and device values, so
	 * it is part of the checksum chain.
	 */
	private void verifyOtp(String memberToken) {
		HttpApiUtil apiUtil = new HttpApiUtil(context);
		String apiName = context.getString(R.string.api_auth_otp);
		SecurityUtil securityUtil = new SecurityUtil();
		ItemResultOTP item = new ItemResultOTP();

		item.code = securityUtil.append(otpInput.getText().toString().trim());
		item.memberToken = securityUtil.append(memberToken);
		item.deviceToken = securityUtil.append(AppUtil.getFcmToken());
		item.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
		securityUtil.append("A");
		item.checksum = securityUtil.appendAndHash(apiName);

		String json = new Gson().toJson(item);
		json = SecurityUtil.encrypt(json, apiName);
		RequestParams params = new RequestParams();
		params.add("data", json);
		params.add("txid", apiName);
		apiUtil.setFinishListener(otpAuthApiFinishListener);
		apiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
	}

	/**
	 * Updates the member's phone number on the server; the new number is appended right after the
	 * member token.
	 */
	private void updatePhone(String memberToken, String phone) {
		HttpApiUtil apiUtil = new HttpApiUtil(context);
		String apiName = context.getString(R.string.api_reset_phone);
		SecurityUtil securityUtil = new SecurityUtil();
		ItemResultRegister item = new ItemResultRegister();

		item.memberToken = securityUtil.append(memberToken);
		item.mobile = securityUtil.append(phone);
		item.deviceToken = securityUtil.append(AppUtil.getFcmToken());
		item.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
		securityUtil.append("A");
		item.checksum = securityUtil.appendAndHash(apiName);

		String json = new Gson().toJson(item);
		json = SecurityUtil.encrypt(json, apiName);
		RequestParams params = new RequestParams();
		params.add("data", json);
		params.add("txid", apiName);
		apiUtil.setFinishListener(resetPhoneApiFinishListener);
		apiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
	}

	private HttpApiUtil.OnHttpApiFinishListener checkAccountApiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
		@Override
		public void onResponse(String response, ApiHttpClient httpClient) {
			AnalyzeJson analyze = new AnalyzeJson(context, httpClient);
			accountExists = analyze.parseCheckMember(response,
					context.getString(R.string.api_check_account));
		}
	};

	/**
	 * A successful code check shows a success dialog whose OK button closes it and finishes this
	 * activity; on failure this listener does nothing further.
	 */
	private final HttpApiUtil.OnHttpApiFinishListener otpAuthApiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
		@Override
		public void onResponse(String response, ApiHttpClient httpClient) {
			AnalyzeJson analyze = new AnalyzeJson(context, httpClient);
			if (analyze.parseCheckMember(response,
					context.getString(R.string.api_auth_otp))) {
				AlertDialog showAlertDialog = new AlertDialog();
				showAlertDialog.show(context, context.getString(R.string.alert_button_ok),
						new AlertDialog.OnAlertClickListener() {
							@Override
							public void onAlertClick(Dialog dialog) {
								dialog.cancel();
								finish();
							}
						}, null, null, "簡訊驗證成功！");
			}
		}
	};

	private HttpApiUtil.OnHttpApiFinishListener registerApiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
		@Override
		public void onResponse(String response, ApiHttpClient httpClient) {
			AnalyzeJson analyze = new AnalyzeJson(context, httpClient);
			accountExists = analyze.parseCheckMember(response,
					context.getString(R.string.api_register));
		}
	};

	/**
	 * On success the typed number becomes savedPhone and is written synchronously with commit
	 * before a new code is requested, so a later send with the same number goes straight to
	 * requestOtp; on failure the send button is re-enabled.
	 */
	private HttpApiUtil.OnHttpApiFinishListener resetPhoneApiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
		@Override
		public void onResponse(String response, ApiHttpClient httpClient) {
			AnalyzeJson analyze = new AnalyzeJson(context, httpClient);
			if (analyze.parseCheckMember(response, context.getString(R.string.api_reset_phone))) {
				savedPhone = phoneInput.getText().toString().trim();
				preferences.edit().putString("member_phone", savedPhone).commit();
				String token = AppUtil.getMemberToken(context);
				requestOtp(token);
			} else {
				((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
			}
		}
	};

	/**
	 * Success starts the countdown; failure only clears the send listener's click time so the user
	 * can retry.
	 */
	private HttpApiUtil.OnHttpApiFinishListener reSendOtpApiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
		@Override
		public void onResponse(String response, ApiHttpClient httpClient) {
			AnalyzeJson analyze = new AnalyzeJson(context, httpClient);
			if (analyze.parseCheckMember(response,
					context.getString(R.string.api_re_otp))) {
				handler.post(countdownTask);
			} else {
				((DelayClickListener) (sendOtpClickListener)).setLastClickTime(0);
			}
		}
	};

	/**
	 * Runs once per second on the handler. Each run locks sending and decrements; from 60 the runs
	 * show 59 down to 1, and the run that reaches 0 unlocks, restores the idle label and resets
	 * remainingSeconds to 60 without reposting, so one countdown takes 60 runs.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			otpLocked = true;
			remainingSeconds--;
			if (remainingSeconds < 1) {
				otpLocked = false;
				sendOtpView.setText("發送驗證碼");
				remainingSeconds = countdownSeconds;
			} else {
				sendOtpView.setText("發送驗證碼" + "(" + remainingSeconds + ")");
				handler.postDelayed(countdownTask, 1000);
			}
		}
	};
}
