// Stand-in for the store's in-app purchase screen (request 10001): there is no store here, so every purchase ends unpaid.
package standin.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Started for the purchase action that SettingLicenseDialog sends. It shows nothing and finishes
 * at once with RESULT_CANCELED and RESPONSE_CODE 1 (cancelled by the user), so nothing is paid.
 */
public class PurchaseActivity extends Activity {
	/** The store's answer for a purchase that was not made. */
	public static final int RESPONSE_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("AWSENDER", "PurchaseActivity::onCreate item=" + getIntent().getStringExtra("ITEM_ID") + " -> unpaid");
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
		finish();
	}
}
