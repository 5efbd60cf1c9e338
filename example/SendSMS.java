/*
 * README example: authenticates with the API key, sends an SMS to two numbers and prints the
 * batch, each destination's status and the balance. Run against the stand-in messaging server,
 * as the README shows.
 */

import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Request.AuthRequest;
import Cydemex.Notify.Request.CreditBalanceRequest;
import Cydemex.Notify.Request.SMSRequest;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;

public class SendSMS
{
	public static void main(String[] args) throws Exception
	{
		AuthRequest auth = new AuthRequest();
		auth.setAuthApiKey("stand-in-api-key");
		AuthProfile profile = auth.authenticate();

		SMSRequest sms = new SMSRequest(profile);
		sms.setSender("Cydemex");
		sms.setMessage("Your parcel is on its way.");
		sms.addDestination("0241234567");
		sms.addDestination("+254712345678");

		MessageReport report = ((MessageResponse) sms.submit()).getReport();
		System.out.println("Batch: " + report.getBatchId());

		for (MessageDestination dest : report.getDestinations())
			System.out.println(dest.getPhoneNumber() + " (" + dest.getCountry() + "): " + dest.getStatus() + ", id " + dest.getMessageId());

		CreditBalanceResponse balance = (CreditBalanceResponse) new CreditBalanceRequest(profile).submit();
		System.out.println("Balance: " + balance.getBalance() + " " + balance.getCurrencyCode());
	}
}
