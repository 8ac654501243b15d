/*
 * Treats everything after the prefix as a voucher code and hands it to a ListLoadTask run on the
 * app's executor, with this handler as the listener. onResult shows a success dialog only when the
 * result reports success and carries at least one entitlement; in every other case nothing is
 * shown.
 */
package app.deeplink;

import app.res.StringResourceIds;

import com.obnomex.p4p.ListLoadTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Api;

import java.util.Vector;

/** Handles deeplinks to redeem a voucher code / coupon
 * 
 * ie: obnomex://engine/redeem/4BcHk
 */
public class CouponDeeplinkHandler extends DeeplinkHandler implements ListLoadTask.ListListener {

	public CouponDeeplinkHandler() {
		super("obnomex://engine/redeem/");
	}

	
	@Override
	public void onResult(final Api.VerificationResult<Vector<Api.Entitlement>> res) {

		try {

			// A null result or null data throws here and the empty catch swallows it, so failures
			// leave no trace.
			if (res.success && res.data.size() > 0) {

				App.getInstance().getActivity().showResourceDialog(StringResourceIds.couponDeeplinkRedeemSuccessMsgTitle, StringResourceIds.couponDeeplinkRedeemSuccessMsgText, 0, null);

			}
		} catch (Throwable e) {}
	}


	@Override
	public boolean handleUrl(final String url) {
		
		try {
			
			// The code is not checked, so an empty remainder is still sent.
			final String code = url.substring(prefix.length());

			final ListLoadTask lt = new ListLoadTask(App.getInstance().getActivity(), this);
			lt.executeOnAppExecutor(new String[]{code});
			
			// true means the task was launched, not that the code was redeemed.
			return true;
		} 
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
