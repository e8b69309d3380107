/*
 * Sells consumable coin packs through the Play Billing client: init builds the client and
 * connects, and can then fetch product details for the production IDs, followed by the owned
 * purchases. Purchases from a launched flow arrive in onPurchasesUpdated and owned ones come from
 * queryOwned. Both paths acknowledge each PURCHASED item when needed, consume it, and hand it to
 * requestConsumeFinished, which saves it through the activity and passes it on with POST
 * parameters. Most failures are recorded in one last-error field read through getLastError rather
 * than thrown. The connection flag is shared by all callbacks and cleared on setup failure or
 * disconnection.
 */
package jp.ne.cybenex.tanshanotora.billing.v3;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.ne.cybenex.tanshanotora.ApplicationProgress;
import jp.ne.cybenex.tanshanotora.Debug;
import jp.ne.cybenex.tanshanotora.R;
import jp.ne.cybenex.tanshanotora.TanshanotoraActivity;
import jp.ne.cybenex.tanshanotora.utils.AppError;

public class InAppBilling implements PurchasesUpdatedListener {
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// ★★★本番用の商品ID。
	static final String[] SKU_IDS = {
			"100tcoin",
			"300tcoin",
			"500tcoin",
			"900tcoin",
			"2600tcoin",
			"4400tcoin",
			"8400tcoin"
	};

	// ★★★テスト用の商品ID。
	static final String[] DEBUG_SKU_IDS = {
			"android.test.purchased",// 購入成功をデバッグできる。
			"android.test.canceled",// 購入キャンセルをデバッグできる。
			"android.test.refunded",// 返金をデバッグできる。
			"android.test.item_unavailable" // 存在しない商品をデバッグできる。
	};

	/**
	 * Created in init; every other method that calls it assumes init has run first.
	 */
	private BillingClient billingClient;
	/**
	 * Set true only when setup finishes with OK, and false on a failed setup or a disconnect;
	 * executeServiceRequest reads it to decide whether to reconnect first.
	 */
	private boolean isServiceConnected;
	private TanshanotoraActivity mainActivity;
	private ApplicationProgress progress;
	private Context context;
	/**
	 * Filled only by a successful querySkuDetails; purchaseItem cannot start a flow until it holds
	 * the wanted SKU.
	 */
	private List<SkuDetails> skuDetails;
	/**
	 * Starts as OK and keeps only the most recent error, so an earlier failure is overwritten by a
	 * later one.
	 */
	private AppError lastError_ = AppError.OK;

	/**
	 * The base64PublicKey and debug arguments are not read here; only shouldCheckInventory changes
	 * what happens after connecting.
	 */
	public void init(TanshanotoraActivity pActivity, String base64PublicKey, boolean shouldCheckInventory,
			boolean debug, ApplicationProgress pProgress, Context context) {
		progress = pProgress;
		this.context = context;
		Debug.log("[InAppBilling][init] Creating IAB helper.");
		mainActivity = pActivity;
		// Registering this object as the listener routes every purchase-flow result to
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(pActivity)
				.enablePendingPurchases()
				.setListener(this)
				.build();
		startServiceConnection(null, shouldCheckInventory);
	}

	/**
	 * Connects asynchronously; executeOnSuccess runs only after an OK setup, so a request queued
	 * by executeServiceRequest is dropped if setup fails.
	 */
	private void startServiceConnection(final Runnable executeOnSuccess, final boolean shouldCheckInventory) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isServiceConnected = true;
					Debug.log("[InAppBilling][init][onIabSetupFinished] - Setup successful. Querying inventory.");
					// Loading SKU details also leads to queryOwned, so init with true both
					// prepares purchaseItem and processes any owned purchases.
					if(shouldCheckInventory){
						querySkuDetails();
					}
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				} else {
					Debug.log("[InAppBilling][init][onIabSetupFinished] Problem setting up in-app billing: " + billingResult.getResponseCode());
					// The setup failure is recorded but not retried here.
					setError(AppError.ERROR_IAB_HELPER_SETUP_RESULT_FAILED);
					isServiceConnected = false;
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Debug.out("切断：onBillingServiceDisconnected()");
				isServiceConnected = false;
			}
		});
	}

	/**
	 * Runs the request now if connected; otherwise the request waits for a new connection and runs
	 * only if that setup succeeds.
	 */
	private void executeServiceRequest(Runnable runnable) {
		if (isServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			startServiceConnection(runnable, false);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
		Debug.out("[onPurchasesUpdated] responseCode : " + billingResult);
		// With no purchase list, billing is re-initialised through the activity with inventory
		// checking turned off.
		if (purchases == null) {
			Debug.log("[onPurchasesUpdated] - Intent data is null");
			mainActivity.initBillingService(false);
			return;
		}

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			setError(AppError.ERROR_IAB_HELPER_PURCHASE_REQUEST_CODE_NOT_MATCH);
			return;
		}

		boolean purchased = false;
		for (final Purchase purchase : purchases) {
			Debug.log("[onPurchasesUpdated] - purchase.getPurchaseState() is " + purchase.getPurchaseState() + ", sku : " + purchase.getSku());
			// Only completed purchases are granted; a pending purchase is left for a later
			// callback or queryOwned.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			purchased = true;
			Debug.out("[onPurchasesUpdated] isAcknowledged : " + purchase.isAcknowledged());
			// Consumption waits for a successful acknowledgement; if acknowledging fails, the item
			// is neither consumed nor granted.
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Debug.out("[billingClient.acknowledgePurchase] Can't Acknowledge : " + purchase.getSku());
						} else {
							consumeAsync(purchases, purchase);
						}
					}
				});
			} else {
				consumeAsync(purchases, purchase);
			}
		}
		// コイン購入時はエンコード中。
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchased) {
			// The progress display is shown once after the loop, only if a purchase in the list
			// was in the PURCHASED state and so goes on to be consumed and granted.
			progress.display(context.getString(R.string.appenc_coin));
		}
	}

	/**
	 * Consumes the purchase so the same SKU can be bought again, then grants it. The full list is
	 * passed so the callback can map the returned token back to its Purchase.
	 */
	private void consumeAsync(final List<Purchase> purchases, final Purchase purchase) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					// A failed consume only restarts the connection; the purchase is not retried
					// here and stays owned until a later queryOwned picks it up.
					startServiceConnection(null, false);
				} else {
					// The consumed purchase is found again by its token among the list it came
					// from; if no token matches, item stays null and requestConsumeFinished reads
					// from a null purchase.
					Purchase item = null;
					for (Purchase purchaseItem : purchases) {
						if (purchaseItem.getPurchaseToken().equals(purchaseToken)) {
							item = purchaseItem;
						}
					}
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						requestConsumeFinished(item);
					}
				}
			}
		});
	}

	/**
	 * Queries details for the production SKU list only; the test IDs in DEBUG_SKU_IDS are never
	 * sent.
	 */
	private void querySkuDetails() {
		ArrayList<String> stringArrayList = new ArrayList<String>(Arrays.asList(InAppBilling.SKU_IDS));
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(stringArrayList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
							List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// On success the owned purchases are processed next, so leftover
							// purchases are granted once the details are known.
							skuDetails = skuDetailsList;
							queryOwned();
						} else {
							setError(AppError.ERROR_IAB_HELPER_QUERY_INVENTORY_RESULT_FAILED);
						}
					}
				});
	}

	/**
	 * Only logs each history record; nothing is granted or stored. It throws if init has not built
	 * the client.
	 */
	public void queryPurchaseHistoryAsync() {
		if (billingClient == null) {
			throw new IllegalArgumentException("queryPurchaseHistoryAsync(); error . Please call init(); first!");
		}
		billingClient.queryPurchaseHistoryAsync(
				BillingClient.SkuType.INAPP,
				new PurchaseHistoryResponseListener() {
					@Override
					public void onPurchaseHistoryResponse(BillingResult billingResult,
														  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
						if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchaseHistoryRecordList == null) {
							return;
						}
						for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
							Debug.out(purchase.getSku() + " 商品履歴:\n" + purchase.getOriginalJson());
						}
					}
				});
	}

	/**
	 * Starts the Google Play purchase flow for the given item. The result is delivered to
	 * {@link #onPurchasesUpdated}.
	 *
	 * @param itemSku
	 *            The sku of the item to purchase.
	 */
	public void purchaseItem(String itemSku) {
		Debug.log("[InAppBilling][purchaseItem] - itemSku : " + itemSku);
		// An empty list also fails here, e.g. when the details query failed or has not returned
		// yet.
		if (skuDetails == null || skuDetails.isEmpty()) {// nullかEmptyであれば、失敗パターン
			Debug.out("Error: SkuDetail List not found!!");
			setError(AppError.ERROR_IAB_HELPER_PURCHASE_SKU_NOT_FOUND);
			return;
		}
		SkuDetails targetDetail = null;
		SkuDetails skuDetailsItem;
		// Linear search that takes the first detail whose SKU equals itemSku exactly.
		for (int i = 0; i < skuDetails.size(); i++) {
			skuDetailsItem = skuDetails.get(i);
			if (skuDetailsItem.getSku().equals(itemSku)) {
				targetDetail = skuDetailsItem;
				break;
			}
		}
		if (targetDetail == null) {
			Debug.out("Error: itemSku not found!! itemSku: " + itemSku);
			setError(AppError.ERROR_IAB_HELPER_PURCHASE_SKU_NOT_FOUND);
			return;
		}
		BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(targetDetail).build();

		// This result only says whether the flow could start; the outcome of the purchase itself
		// comes later in onPurchasesUpdated.
		BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, purchaseParams);

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			setError(AppError.ERROR_IAB_HELPER_PURCHASE_FINISH_RESULT_FAILED);
			return;
		}
	}

	/**
	 * Queries the owned in-app items, reconnecting to the billing service first if needed.
	 */
	public void queryOwned() {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				// queryPurchases returns synchronously, so the result is handled inside the same
				// runnable.
				Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				onQueryPurchasesFinished(purchasesResult);
			}
		});
	}


	/**
	 * Same acknowledge-then-consume path as onPurchasesUpdated, but for purchases already owned,
	 * such as ones left unconsumed earlier.
	 */
	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, quit.
		final List<Purchase> purchaseList = result.getPurchasesList();

		if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchaseList == null) {
			Debug.out("Billing client or PurchasesResult was null, or result code (" + result.getResponseCode() + ") was bad – quitting");
			return;
		}
		for (final Purchase purchase : purchaseList) {
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			// コインの購入時はエンコード中のプログレスを表示する。
			progress.display(context.getString(R.string.appenc_coin));// エンコード中
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Debug.out("[billingClient.acknowledgePurchase] Can't Acknowledge : " + purchase.getSku());
						} else {
							consumeAsync(purchaseList, purchase);
						}
					}
				});
			} else {
				consumeAsync(purchaseList, purchase);
			}
		}
	}

	/**
	 * Grants one consumed purchase: it is stored through the activity first, and the returned
	 * listId is then passed with the POST parameters to proceedPurchase.
	 */
	private void requestConsumeFinished(final Purchase purchase) {
		Debug.log("[InAppBilling][onConsumeFinished] - Consumption finished. purchase : " + purchase);
		if (billingClient == null) {
			Debug.log("[InAppBilling][onConsumeFinished] - billingClient is null");
			setError(AppError.ERROR_IAB_HELPER_CONSUME_FINISH_HELPER_IS_NULL);
			return;
		}
		String sku = purchase.getSku();
		// The price is taken from the SKU text, e.g. "300tcoin" becomes "300"; a SKU without
		// "tcoin" is passed on unchanged.
		String price = sku.replace("tcoin", "");

		Debug.log("[InAppBilling][onConsumeFinished] - Consumption successful. Provisioning.");
		Debug.log("[InAppBilling][onConsumeFinished] sku : " + purchase.getSku());
		Debug.log("[InAppBilling][onConsumeFinished] token : " + purchase.getPurchaseToken());
		Debug.log("[InAppBilling][onConsumeFinished] order_id : " + purchase.getOrderId());

		final String productKind = "3";// コイン購入

		// 先に購入情報を保存してから、購入処理を進める。
		final int listId = mainActivity.savePurchaseInfo(
				productKind,
				purchase.getOriginalJson(),
				purchase.getSignature(),
				"normal");
		Debug.out("------------------------- [InAppBilling][mConsumeFinishedListener] listId : ", String.valueOf(listId));

		// POSTパラメータをセット
		HashMap<String, String> params = new HashMap<>();
		// These keys and values are what proceedPurchase receives; the same JSON and signature are
		// also passed to it as separate arguments.
		params.put("sku", sku);// 販売ID
		params.put("price", price);// 購入金額
		params.put("purchaseData", purchase.getOriginalJson());// 購入データ
		params.put("purchaseSignature", purchase.getSignature());// 購入データのシグネチャ
		params.put("refId", purchase.getOrderId());// GoogleOrderID

		// 処理を進める
		mainActivity.proceedPurchase(productKind, purchase.getOriginalJson(), purchase.getSignature(),
				"normal", params, listId);

		Debug.log("[InAppBilling][onConsumeFinished] End consumption flow.");
	}

	/**
	 * Closes the connection and resets the last error to OK.
	 */
	public void destroy() {
		Debug.log("[InAppBilling][destroy]");
		if (billingClient != null) {
			billingClient.endConnection();
		}
		setError(AppError.OK);
	}

	/**
	 * Errors are only logged and stored; no caller is notified.
	 */
	private void setError(AppError error) {
		Debug.out("set Error : " + error);
		lastError_ = error;
	}

	public AppError getLastError() {
		Debug.out("get Last Error");
		return lastError_;
	}
}
