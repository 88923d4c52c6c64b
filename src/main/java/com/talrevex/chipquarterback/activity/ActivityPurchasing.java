/*
 * Runs a purchase screen: it fetches the product list from the server, shows an info banner and a
 * grid of product buttons, and buys a tapped product through Google Play billing. onCreate wires
 * the views and calls loadProducts, whose listener fills products and builds the grid adapter. A
 * tap on a product runs a chain of callbacks: set up IabHelper, query the inventory, consume any
 * points purchase still owned, then launch a purchase or subscription flow. A successful purchase
 * goes to reportPurchase and sendPurchaseToServer, whose reply listeners consume points purchases
 * or store the member status. products, productType, billingHelper and loadingDialog are shared by
 * all of these callbacks.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemInAppBilling;
import com.talrevex.chipquarterback.domain.ItemProduct;
import com.talrevex.chipquarterback.domain.result.ItemResultBase;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultProgram;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.base.BaseGridLayoutManager;
import com.talrevex.chipquarterback.utils.googleBilling.IabHelper;
import com.talrevex.chipquarterback.utils.googleBilling.IabResult;
import com.talrevex.chipquarterback.utils.googleBilling.Inventory;
import com.talrevex.chipquarterback.utils.googleBilling.Purchase;
import com.talrevex.chipquarterback.utils.googleBilling.SkuDetails;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that both shows the products and owns the billing session, so every billing callback
 * below runs against its fields.
 */
public class ActivityPurchasing extends BaseActivity{
	private RecyclerView productRecycler;
	private AdapterProduct productAdapter;

	private ViewPager bannerPager;
	private List<LinearLayout> pageViews;

	private TextView clauseButton, privacyButton;

	private ImageView pointButton, ticketButton;
	private TextView infoText;

	/**
	 * Null until productListListener parses the server reply; the grid adapter, the purchase click
	 * handler and consumePurchases all read it.
	 */
	private List<ItemProduct> products;

	/**
	 * Created in onCreate, shown again while a purchase is reported, and dismissed by the server
	 * or consume callbacks.
	 */
	private Dialog loadingDialog;

	private LinearLayout mainLayout;



	/* IAB Billing */

	//product ID
	private String lastSku;

	/**
	 * developerPayload is passed to both purchase flows and is reset to "" whenever setup or a
	 * purchase fails.
	 */
	private String logTag = "KF_IAB", developerPayload = "";
	/**
	 * Built anew on each product tap, so it stays null until the first tap; onActivityResult and
	 * consumePurchases check for that.
	 */
	IabHelper billingHelper;

	/**
	 * Icons for non-gem products, chosen by grid position modulo 3; position 4 uses index 1.
	 */
	private int[] ticketIcons;
	/**
	 * Either "inapp" (points) or "subs" (subscription); it picks which products the grid counts
	 * and binds, and how wide each cell is.
	 */
	private String productType = "inapp";
	/**
	 * Purchase notes for points, shown by default in setupBannerPages and again when the points
	 * tab is tapped.
	 */
	private final String pointInfoHtml = H5.heading("購買須知") + "<BR>" +
			"點數屬消耗性，可用來解鎖廣播之單篇文章或影音。<BR>" +
			"您可於購買後，在設定>會員中心 裡，查詢點數購買、消費記錄。<BR>";
	/**
	 * Rental and cancellation notes, shown for the subscription tab and always for users whose
	 * member_status is not "1".
	 */
	private final String subscriptionInfoHtml = H5.heading("租用須知") + "<BR>購買產品後可使用所有產品功能內容，訂閱到期將停止使用產品。<BR><BR>"+
			"購買產品費用如上圖示，購買完成將從您的Play商店帳戶扣款。<BR><BR>" +
			"訂閱期間為一個月，除訂閱到期前至少24小時關閉自動續訂，則Play商店帳戶將在期間結束前24小時自動扣款並續訂。<BR><BR>" +
			H5.heading("取消訂閱流程") + "<BR>" +
			"進入手機的「Play商店」APP→「帳戶」→「訂閱」取消訂閱。<BR>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program);

		mainLayout = findViewById(R.id.program_main_layout);
		// Kept hidden until productListListener gets a non-empty product list.
		mainLayout.setVisibility(View.GONE);

		TitleView viewTitle = findViewById(R.id.program_title_view);
		productRecycler = findViewById(R.id.program_recycler_view);
		// Two columns by default; productListListener switches every item to span 2 for
		// non-members, giving one product per row.
		productRecycler.setLayoutManager(new BaseGridLayoutManager(context, 2));
		bannerPager = findViewById(R.id.program_view_pager);
		pointButton = findViewById(R.id.program_btn_point);
		ticketButton = findViewById(R.id.program_btn_ticket);
		privacyButton = findViewById(R.id.program_btn_private);
		clauseButton = findViewById(R.id.program_btn_clause);

		ticketIcons = new int[] { R.mipmap.ico_ticket_o, R.mipmap.ico_ticket_p, R.mipmap.ico_ticket_g};

		// The dialog is created here and later shown or dismissed through AppUtil helpers.
		loadingDialog = AppUtil.showTimedProgressDialog(context, 0);

		pointButton.setOnClickListener(tabClickListener);
		ticketButton.setOnClickListener(tabClickListener);

		privacyButton.setText(Html.fromHtml("隱私權政策"));

		clauseButton.setText(Html.fromHtml("使用者條款"));

		// Opens the privacy policy in ActivityWeb, passing its title and the URL from resources as
		// extras.
		privacyButton.setOnClickListener(new DelayClickListener(1500) {
			@Override
			public void onDelayedClick(View v) {
				Intent intent = new Intent(context, ActivityWeb.class);
				intent.putExtra("title_string", "隱私權政策");
				intent.putExtra("url_string", context.getString(R.string.web_privacy_url));
				context.startActivity(intent);
			}
		});

		// Same as the privacy button, but loads the terms-of-use URL.
		clauseButton.setOnClickListener(new DelayClickListener(1500) {
			@Override
			public void onDelayedClick(View v) {
				Intent intent = new Intent(context, ActivityWeb.class);
				intent.putExtra("title_string", "使用者條款");
				intent.putExtra("url_string", context.getString(R.string.web_copyright_url));
				context.startActivity(intent);
			}
		});

		// 設定圖片大小
		LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				resizer.scaleHeight(200));
		// The banner is 200 units high after scaling by height, with a 10-unit top margin scaled
		// by width.
		bannerParams.setMargins(0, resizer.scaleWidth(10), 0, 0);
		bannerPager.setLayoutParams(bannerParams);

		// The product request starts only after all views and listeners are set, because its
		// listener uses them.
		viewTitle.setTitle("購買項目");
			// 載入產品列表...
		loadProducts();
	}




	/**
	 * tab點擊事件(切換產品類型)
	 */
	private DelayClickListener tabClickListener = new DelayClickListener(0) {
		// Switches the grid between points and subscription products and swaps the info text to
		// match.
		@Override
		public void onDelayedClick(View view) {

			if (pointButton == view) {
				productType = "inapp";
				ticketButton.setAlpha(0.5F);
				pointButton.setAlpha(1F);
				infoText.setText(Html.fromHtml(pointInfoHtml));
			} else if (ticketButton == view) {
				productType = "subs";
				ticketButton.setAlpha(1F);
				pointButton.setAlpha(0.5F);
				infoText.setText(Html.fromHtml(subscriptionInfoHtml));
			}


			// Users whose member_status is not "1" always end up on "subs", whichever tab they
			// tapped.
			if (!"1".equals(preferences.getString("member_status", ""))) {
				productType = "subs";
			}

			// A new adapter plus swapAdapter(..., true) removes and recycles the old holders; this
			// matters because ViewHolder fixes its width from productType when it is built.
			productAdapter = null;
			productAdapter = new AdapterProduct();
			productRecycler.swapAdapter(productAdapter, true);
		}
	};


	/**
	 * 產品列表資料
	 */
	private HttpApiUtil.OnHttpApiFinishListener productListListener = new HttpApiUtil.OnHttpApiFinishListener() {
		// Receives the product list requested by loadProducts.
		@Override
		public void onResponse(String response, ApiHttpClient client) {
			AnalyzeJson json = new AnalyzeJson(context, client);
			// The api_get_iap txid matches the one used in the request.
			products = json.parseProducts(response, context.getString(R.string.api_get_iap));
			// On a null or empty list the activity shows the server's message and closes when the
			// user taps OK.
			if(products != null && products.size()>0) {
				mainLayout.setVisibility(View.VISIBLE);//顯示上半部頁面
				setupBannerPages();    // 顯示頂部圖片介紹
				((LinearLayout) pointButton.getParent()).setVisibility(View.GONE);
				// Non-members get only subscription products, the subscription notes, no grid
				// background and full-row items.
				if (!"1".equals(preferences.getString("member_status",""))) {
					productType = "subs";
					infoText.setText(Html.fromHtml(subscriptionInfoHtml));
					productRecycler.setBackgroundResource(0);
					((GridLayoutManager) productRecycler.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							return 2;
						}
					});
				}
				// The adapter is created only after productType is settled, since item count and
				// width depend on it.
				productAdapter = new AdapterProduct();
				productRecycler.setAdapter(productAdapter);
			}else{
				new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
					@Override
					public void onAlertClick(Dialog dialog) {
						finish();

					}
				}, null, null, json.getResponseValue("message"));
			}
		}
	};

	/**
	 * Hands billing results back to IabHelper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any product tap there is no helper, and the result is dropped without calling
		// super.
		if(billingHelper == null){
			return;
		}
 		// Results that IabHelper does not recognise go to the normal Activity handling.
 		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(logTag, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * 購買一次性產品
	 * @param sku product ID
	 */
	private void launchPurchase(String sku) {
		try {
			// 1108 is the request code later passed through onActivityResult to billingHelper.
			billingHelper.launchPurchaseFlow((Activity) context, sku, 1108,new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// On success the receipt goes to reportPurchase; on most failures the message
					// is shown.
					if (result != null) {
						if (result.isSuccess()) {
							if (result.isSuccess()) {
								reportPurchase(purchase);
							}
						}
						// 若出現這種錯誤先不警告...
						if (result.isFailure() && result.getResponseCode() != -1005) {
							// A failure with response code -1005 is not shown; any other failure
							// clears the payload and displays the message.
							lastSku = "";
							developerPayload = "";
							new AlertDialog().showErrorAlertWithIcon(context,
									context.getString(R.string.alert_button_ok),
									null, null, null, result.getMessage());
						}
					}
				}
			}, developerPayload);

		} catch (IabHelper.IabAsyncInProgressException e) {
			// Raised when another async billing operation is still running; no purchase flow is
			// started.
			e.printStackTrace();
			new AlertDialog().showErrorAlertWithIcon(context,
					context.getString(R.string.alert_button_ok),
					null, null, null, e.getMessage());
		}
	}

	// 付款成功，回報資訊給伺服器
	private void reportPurchase(Purchase purchase) {
		// Builds the receipt object that sendPurchaseToServer wraps as JSON.
		ItemInAppBilling itemBilling = new ItemInAppBilling();
		try {
			// NO_WRAP gives a single Base64 line with no newlines; for example the bytes of "abc"
			// become "YWJj".
			itemBilling.data = new String(Base64.encode(purchase.getOriginalJson().getBytes("UTF-8"), Base64.NO_WRAP));
			itemBilling.signature = new String(Base64.encode(purchase.getSignature().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (Exception e) {
			// If encoding fails, the fields stay unset and the report is still sent.
			e.printStackTrace();
		}
		String mdToken = AppUtil.getMemberToken(context);
		// With an empty member token nothing is sent and no dialog appears; a points purchase then
		// stays owned until the next tap consumes it.
		if (!"".equals(mdToken)) {
			sendPurchaseToServer(mdToken, purchase, itemBilling);
		}
	}

	/// 購買成功 -> 上傳至後台
	private void sendPurchaseToServer(String sessionId, Purchase purchase, ItemInAppBilling itemBilling) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		HttpApiUtil httpApiUtil = new HttpApiUtil(context);
		String txid = context.getString(R.string.api_update_product_pay);
		// Each value goes through data.append as it is assigned, so the order of these calls, then
		// "A", then txid, is what feeds the checksum.
		SecurityUtil data = new SecurityUtil();

		ItemResultProgram resultObject = new ItemResultProgram();
		resultObject.memberToken = data.append(sessionId);
		resultObject.productId = data.append(purchase.getSku());
		resultObject.receiptData = data.append(gson.toJson(itemBilling));
		resultObject.transactionId = data.append(purchase.getOrderId());
		resultObject.deviceToken = data.append(AppUtil.getFcmToken());
		resultObject.deviceUUID = data.append(Utils.getDeviceUuid(context));
		data.append("A");
		resultObject.checksum = data.appendAndHash(txid);

		RequestParams params = new RequestParams();
		// The request carries the encrypted JSON payload, keyed with txid, next to txid itself.
		params.add("data", SecurityUtil.encrypt(gson.toJson(resultObject), txid));
		params.add("txid", txid);

		if (purchase.getItemType() == "inapp") {       // 點數
			httpApiUtil.setFinishListener(consumeListener);
		} else {      // VIP月會員
			httpApiUtil.setFinishListener(memberUpdateListener);
		}
		// The loading dialog is shown after the request is sent and is dismissed by whichever
		// listener handles the reply.
		httpApiUtil.sendRequest(context.getString(R.string.server_domain), params, false, false);
		AppUtil.showDialogIfActive(context, loadingDialog);
	}






	/**
	 * 點數 回傳結果
	 */
	private HttpApiUtil.OnHttpApiFinishListener consumeListener = new HttpApiUtil.OnHttpApiFinishListener() {
		// Handles the server reply for a points purchase.
		@Override
		public void onResponse(String response, ApiHttpClient client) {
			AnalyzeJson json = new AnalyzeJson(context, client);
			// Only after the server accepts the receipt is the purchase consumed; passing null
			// means no SKU filter in consumePurchases.
			if(json.parseMessageOnly(response, context.getString(R.string.api_update_product_pay))){
				consumePurchases(null);
			}else{
				// On rejection the dialog closes and OK restarts ActivityMain in a cleared task,
				// asking the user to log in again.
				AppUtil.dismissDialog(context, loadingDialog, true);
				new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
						new AlertDialog.OnAlertClickListener() {
					@Override
					public void onAlertClick(Dialog dialog) {
						Intent intent = new Intent(context, ActivityMain.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				}, null, null, json.getResponseValue("message") + "\n請重新登入 !");
			}
		}
	};

	/**
	 * 相當於訂閱 第一次訂閱回傳結果
	 */
	private HttpApiUtil.OnHttpApiFinishListener memberUpdateListener = new HttpApiUtil.OnHttpApiFinishListener() {
		// Handles the server reply for a subscription purchase.
		@Override
		public void onResponse(String response, ApiHttpClient client) {
			// The dialog is dismissed first because both outcomes leave the screen.
			AppUtil.dismissDialog(context, loadingDialog, true);
			AnalyzeJson json = new AnalyzeJson(context, client);
			if (json.parseMessageOnly(response, context.getString(R.string.api_update_product_pay))) {
				// commit writes the status at once, so the home page started next already reads
				// member_status as "1".
				preferences.edit().putString("member_status", "1").commit();

				Intent intent = new Intent(context, ActivityHomePage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}else {
				new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
						new AlertDialog.OnAlertClickListener() {
					@Override
					public void onAlertClick(Dialog dialog) {
						Intent intent = new Intent(context, ActivityMain.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				}, null, null, json.getResponseValue("message") + "\n請重新登入 !");
			}
		}
	};


	/**
	 * 產品按鈕點擊事件 照順序執行 [初始化IAB]->[查詢商品]->[補消費]->[購買]
	 */
	private DelayClickListener purchaseClickListener = new DelayClickListener(2000) {
		// Runs the steps in order: set up IAB, query the products, consume what is still owned,
		// then buy.
		@Override
		public void onDelayedClick(final View view) {

			//  set up the Google Play IAB Helper object
			billingHelper = new IabHelper(context, context.getString(R.string.google_base64EncodedPublicKey));
			billingHelper.enableDebugLogging(true);

			// 初始化方式監聽
			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// Setup fails when the device is not signed in to the Play Store; the user is
					// told and nothing else runs.
					if (null == result) return;   // 資訊為空
					if (!result.isSuccess()) {    // 設定不成功代表裝置尚未登入GooglePlay商店
						developerPayload = "";
						lastSku = "";
						new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
								null, null, null, "此裝置尚未登入GooglePlay商店 !");
						return;
					}
					try {
						// 不預期會變動 -> 直接利用之前產品列表資料
						if (products == null || products.size() == 0) {
							return;
						}
						// Queries every listed SKU, then acts only on the tapped one.
						final List<String> listSku = new ArrayList<>();
						for (ItemProduct itemProduct : products) {
							listSku.add(itemProduct.android_product_id);
						}
						
						// 把所有產品都抓出來
						billingHelper.queryInventoryAsync(true, listSku, new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								// result = 查詢後的結果
								// inventory = 查詢後一些詳細商品資訊

								// 錯誤提示
								if (result.isFailure()) {
									// Response code 6 gets a fixed message asking the user to
									// verify the Google account; any other failure shows the
									// helper's own message.
									String message;
									if (result.getResponseCode() == 6) {
										message = "請確認此Google帳戶已通過登入驗證。";
									} else {
										message = result.getMessage();
									}
									new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
											null, null, null, message);
								} else {
									try {
										// Debug dumps only; any exception while logging is
										// swallowed so it cannot stop the purchase.
										Log.d(logTag + "onQueryInventory", "1 = " + new Gson().toJson(inventory.getPurchasedSkus()));
										Log.d(logTag + "onQueryInventory", "2 = " + new Gson().toJson(inventory.getAllSkuDetails()));
										Log.d(logTag + "onQueryInventory", "3 = " + new Gson().toJson(inventory.getAllSkus()));
										Log.d(logTag + "onQueryInventory", "4 = " + new Gson().toJson(inventory.getAllPurchases()));
									} catch (Exception e) {
									}
									// 迴圈取出元素
									if (inventory != null) {
										// The tapped button's tag holds its android_product_id,
										// set in onBindViewHolder, and is compared with each SKU's
										// details.
										for (final String sku : listSku) {
											SkuDetails details = inventory.getSkuDetails(sku);

											// 只處理被點選的產品
											if (details == null || !details.getSku().equals(view.getTag().toString())) {
												continue;
											}
											// 產品類型
											if (details != null && "inapp".equals(details.getType()))        // 一次性產品(Google檢查這次付款是否有消費過，如果有就需要補消費掉)
											{
												// 繼續消費直到商品消費不見...
												if (inventory.getPurchasedSkus().contains(sku)) {
													// A one-time product the account still owns is
													// consumed first; the purchase launches in the
													// callback whatever the consume result.
													try {
														billingHelper.consumeAsync(inventory.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
															@Override
															public void onConsumeFinished(Purchase purchase, IabResult result) {
																launchPurchase(sku);
															}
														});
													} catch (IabHelper.IabAsyncInProgressException e) {
														// If another async operation is running, the
														// exception is printed and nothing is bought.
														e.printStackTrace();
													}

												} else {
													// 購買
													launchPurchase(sku);
												}
											} else if (details != null && "subs".equals(details.getType())) {  // 重複性產品(訂閱)

												// Members (status "1") get an "already subscribed"
												// alert, and return ends the whole inventory
												// callback.
												if ("1".equals(preferences.getString("member_status", ""))) {
													new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
															null, null, null, "已訂閱商品");
													return;
												}

												//訂閱產品
												launchSubscription(sku);
											}
										}
									}

								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(billingHelper == null){
						return;
					}
				}
			});
		}
	};

	/**
	 * 訂閱 第一次訂閱
	 * @param sku product ID
	 */
	private void launchSubscription(String sku) {
		try {
			// Uses the same request code 1108 as launchPurchase, so onActivityResult routes both
			// flows the same way.
			billingHelper.launchSubscriptionPurchaseFlow((Activity) context, sku, 1108, new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// A successful subscription goes through the same reportPurchase path as
					// points.
					if (result != null && result.isSuccess()) {
						reportPurchase(purchase);
					}
					// 若出現這種錯誤先不警告...
					if (result != null && result.isFailure() && result.getResponseCode() != -1005) {
						// Same silent -1005 rule as launchPurchase.
						lastSku = "";
						developerPayload = "";
						new AlertDialog().showErrorAlertWithIcon(context,
								context.getString(R.string.alert_button_ok),
								null, null, null, result.getMessage());
					}
				}
			}, developerPayload);
		} catch (Exception e) {
			// Catches any exception, not only the async-in-progress one, and shows its message.
			e.printStackTrace();
			new AlertDialog().showErrorAlertWithIcon(context,
					context.getString(R.string.alert_button_ok),
					null, null, null, e.getMessage());
		}
	}

	/**
	 * 點數 消耗已購買的商品
	 */
	private void consumePurchases(final Purchase thisPurchase) {
		// Consumes owned one-time purchases after the server has recorded them.
		try {
			// Returns without querying when there are no products or no helper.
			if (products == null || products.size() == 0) {
				return;
			}
			List<String> listSku = new ArrayList<>();
			for (ItemProduct itemProduct : products) {
				listSku.add(itemProduct.android_product_id);
			}
			if (billingHelper == null) {
				return;
			}
			// A fresh inventory query is needed because only it returns the Purchase objects that
			// consumeAsync takes.
			billingHelper.queryInventoryAsync(true, listSku, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					List<Purchase> purchases = inventory.getAllPurchases();
					if (purchases == null) return;
					// With a non-null thisPurchase only purchases of the same SKU are consumed;
					// with null, as called here, every purchase that is not skipped is consumed.
					for (Purchase purchase : purchases) {
						// 不處理重複性訂閱商品
						if (purchase.getItemType() == "subs") continue;
						// 只補消費最新的這次消費
						if (thisPurchase != null && !thisPurchase.getSku().equals(purchase.getSku())) continue;
						try {
							if(billingHelper == null){
								return;
							}
							// 這段開給「儲值產品」用的 消耗方法
							billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									// Each consume callback dismisses the dialog and shows its own
									// alert, so several owned purchases give several alerts.
									AppUtil.dismissDialog(context, loadingDialog, true);
									// Success closes the alert and then this activity.
									if (result.isSuccess()) {
										new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
												new AlertDialog.OnAlertClickListener() {
											@Override
											public void onAlertClick(Dialog dialog) {
												dialog.cancel();
												finish();
											}
										}, null, null, "購買完成！");
									} else {
										// A failed consume restarts ActivityMain in a cleared task
										// after OK.
										new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
												new AlertDialog.OnAlertClickListener() {
											@Override
											public void onAlertClick(Dialog dialog) {
												Intent intent = new Intent(context, ActivityMain.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												context.startActivity(intent);
											}
										}, null, null, result.getMessage() + "\n請重新登入 !");
									}
								}
							});
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
							// Raised when another async operation blocks the consume; the message
							// is shown and the loop goes on.
							new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
									null, null, null, e.getMessage());
						}
					}
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			new AlertDialog().showErrorAlertWithIcon(context,
					context.getString(R.string.alert_button_ok),
					null, null, null, e.getMessage());
		}
	}

	/**
	 * 設定上半部頁面內容
	 */
	private void setupBannerPages() {
		// 資訊文字框設定格式 (購買須知部份)

		infoText = findViewById(R.id.program_txt_info);
		// Adds 1.2 px of line spacing and multiplies it by 1.2.
		infoText.setLineSpacing(1.2f, 1.2f);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Letter spacing needs API 21, so older devices skip it.
			infoText.setLetterSpacing(0.1f);
		}
		infoText.setText(Html.fromHtml(pointInfoHtml));	// 購買須知

		// 切換圖片(Viewpager)部份
		if (pageViews == null) {
			// The list is created once and each call appends another page.
			pageViews = new ArrayList<>();
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		SimpleDraweeView image = new SimpleDraweeView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The image takes the spare height, and aspect ratio 1 makes it as tall as it is wide.
		imageParams.weight = 1;
		image.setAspectRatio(1f);
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		image.setImageResource(R.mipmap.ico_page_paterlung);
		layout.addView(image, imageParams);
		TextView text = new TextView(context);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Caption padding of 15 scaled units above and below.
		text.setPadding(0, resizer.scaleHeight(15), 0, resizer.scaleHeight(15));
		text.setLineSpacing(1.2f, 1.2f);
		// 圖片標題的文字設置
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);

		text.setText(Html.fromHtml("陳志明" +
				"<BR>" +H5.colorText("#2CC6D2",H5.heading("購買籌碼四分衛使用服務"))));
		layout.addView(text, textParams);
		// A single page (image plus caption) is added per call, and the pager adapter is then set
		// from pageViews.
		pageViews.add(layout);

		// 準備顯示圖片文字內容
		bannerPager.setAdapter(new AdapterProgram());

	}

	/**
	 * 載入產品列表
	 */
	private void loadProducts() {
		// Requests the product list; productListListener handles the reply.
		HttpApiUtil httpApiUtil = new HttpApiUtil(context);
		// txid is used as the API id, as the encryption key argument and as the last checksum
		// input.
		String txid = context.getString(R.string.api_get_iap);
		SecurityUtil data = new SecurityUtil();

		ItemResultBase resultObject = new ItemResultMember();
		// Only device token and UUID are sent here, appended in this order before "A" and txid for
		// the checksum.
		resultObject.deviceToken = data.append(AppUtil.getFcmToken());
		resultObject.deviceUUID = data.append(Utils.getDeviceUuid(context));
		data.append("A");
		resultObject.checksum = data.appendAndHash(txid);

		RequestParams params = new RequestParams();
		params.add("data", SecurityUtil.encrypt(new Gson().toJson(resultObject), txid));
		params.add("txid", txid);

		httpApiUtil.setFinishListener(productListListener);
		// Sends to the server domain from resources; the reply comes to productListListener.
		httpApiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
	}








	/**
	 * 產品部分顯示View
	 */
	private class AdapterProduct extends RecyclerView.Adapter {

		/**
		 * Counts products by id: for "subs" those whose id contains "ticket", otherwise the rest.
		 */
		@Override
		public int getItemCount() {
			// With ids gem_60, gem_300 and ticket_a, "inapp" gives 2 and "subs" gives 1.
			int c=0;
			for (ItemProduct itemProduct : products){
				if("inapp".equals(productType) && !itemProduct.android_product_id.contains("ticket"))c++;
				if("subs".equals(productType) && itemProduct.android_product_id.contains("ticket"))c++;
			}
			return c;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			// Inflated with a null parent; the holder sets its own RecyclerView layout params.
			return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_product_button, null));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			ViewHolder viewHolder = (ViewHolder) holder;
			final ItemProduct itemProduct = products.get(i);
			// Position 0 gets a light-blue price circle; the others get pink and no divider.
			if(i==0) {
				viewHolder.priceText.setBackgroundResource(R.drawable.bg_circle_light_blue);
			}else {
				viewHolder.priceText.setBackgroundResource(R.drawable.bg_circle_light_pink);
				viewHolder.dividerLine.setVisibility(View.GONE);
			}
			// Subscription cells hide both the divider and the icon.
			if("subs".equals(productType)){
				viewHolder.dividerLine.setVisibility(View.GONE);
				viewHolder.iconImage.setVisibility(View.GONE);
			}
			// n counts only products that pass the filter; thanks to short-circuiting, ++n runs
			// only for them, and the loop stops where n equals i.
			int n=-1;
			for(int j=0;j<products.size();j++){
				ItemProduct itemProduct2 = products.get(j);
				// With [gem_60, ticket_x, gem_300] in "inapp" and i=1: gem_60 makes n=0, ticket_x
				// is skipped, gem_300 makes n=1 and is bound.
				if(("inapp".equals(productType) && !itemProduct2.android_product_id.contains("ticket")
						&&++n==i) || ("subs".equals(productType) && itemProduct2.android_product_id.contains("ticket") && ++n==i)){
					if("inapp".equals(productType) && itemProduct2.android_product_id.contains("ticket"))viewHolder.rootLayout.setVisibility(View.GONE);
					if("subs".equals(productType) && !itemProduct2.android_product_id.contains("ticket"))viewHolder.rootLayout.setVisibility(View.GONE);
					// Shows the price followed by "枚" under the icon; non-gem products clear this
					// text below.
					viewHolder.iconText.setText(itemProduct2.price+"枚");
					// The two gem ids get the money icon; any other id gets a ticket icon by
					// position and a blue price circle.
					switch (itemProduct2.android_product_id) {
						case "com.chipquarterback.gem_60":
						case "com.chipquarterback.gem_300":
							viewHolder.iconImage.setBackgroundResource(R.mipmap.ico_page_money);
							break;
						default:
							viewHolder.priceText.setBackgroundResource(R.drawable.bg_circle_blue2);
							viewHolder.iconImage.setBackgroundResource(ticketIcons[i%3]);
							viewHolder.iconText.setText("");
							break;
					}
					// Price with the product tag in triple-small text after a slash.
					viewHolder.priceText.setText(Html.fromHtml("$" + itemProduct2.price + "<small><small><small> / " + itemProduct2.tag + "</small></small></small>"));
					// purchaseClickListener reads this tag to find the tapped SKU.
					viewHolder.buttonLayout.setTag(itemProduct2.android_product_id);
					break;
				}
			}

		}

		private class ViewHolder extends RecyclerView.ViewHolder {

			LinearLayout rootLayout;
			LinearLayout buttonLayout;
			ImageView iconImage;
			TextView iconText;
			TextView priceText;
			View dividerLine;

			/**
			 * Wires the cell views and fixes the cell width once.
			 */
			public ViewHolder(View itemView) {
				super(itemView);
				rootLayout = (LinearLayout) itemView;
				RecyclerView.LayoutParams layoutParams;
				// The width comes from productType at creation time: a subscription cell is the
				// screen width minus scaleWidth(22), a points cell half of that; if that
				// difference were 1050 px, points cells would be 525.
				layoutParams = "subs".equals(productType) ? new RecyclerView.LayoutParams((int) (resizer.getScreenWidth()-resizer.scaleWidth(22)), RecyclerView.LayoutParams.WRAP_CONTENT) :
						new RecyclerView.LayoutParams((int) ((resizer.getScreenWidth()-resizer.scaleWidth(22))/2.0f), RecyclerView.LayoutParams.WRAP_CONTENT);
				buttonLayout = itemView.findViewById(R.id.view_product_btn);
				iconImage = itemView.findViewById(R.id.view_product_icon);
				iconText = itemView.findViewById(R.id.view_product_icon_text);
				priceText = itemView.findViewById(R.id.view_product_txt_price);
				dividerLine = itemView.findViewById(R.id.view_product_line);
				// The icon is 50 times the stored scale factor; if KEY_SCALE is missing the
				// default 0 gives a 0-size icon.
				iconImage.getLayoutParams().width = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 50);
				iconImage.getLayoutParams().height = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 50);
				// Every product button shares the same purchase listener and is told apart by its
				// tag.
				buttonLayout.setOnClickListener(purchaseClickListener);
				rootLayout.setLayoutParams(layoutParams);

			}
		}
	}

	// 頂部圖片介紹的ViewPager Adapter
	private class AdapterProgram extends PagerAdapter {

		/**
		 * Pages come from pageViews, which setupBannerPages fills before setting this adapter.
		 */
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page is identified by its own view, since instantiateItem returns the view.
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The stored views are reused, not inflated, so one view must not sit in two
			// containers.
			LinearLayout view = pageViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager but keeps it in pageViews so it can be added again.
			container.removeView(pageViews.get(position));
		}
	}

}
