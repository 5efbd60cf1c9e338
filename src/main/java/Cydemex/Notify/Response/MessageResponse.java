/*
 * Wraps a parsed APIResponse as a message result. Status and handshake are copied, and a non-empty
 * data fragment must match the whole data pattern before MessageReportReader turns it into a
 * MessageReport, after which the raw fragment is dropped.
 */
package Cydemex.Notify.Response;

import Cydemex.Notify.Build.Reader.MessageReportReader;
import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Utils.MessageUtil;

public class MessageResponse extends APIResponse
{
	private final static String DATA_FRAGMENT_PATTERN = "<data>(.*)?<\\/data>";

	protected MessageReport _report;

	protected MessageResponse()
	{
		// Constructor declared for proper inheritance.
	}

	public static MessageResponse create(APIResponse apiResp) throws Exception
	{
		MessageResponse msgResponse = new MessageResponse();

		msgResponse._httpStatusCode = apiResp.getHttpStatusCode();
		msgResponse._requestHandShake = apiResp.getRequestHandShake();

		String dataFragment = apiResp.getDataFragment();

		// With no data fragment the report stays null and the inherited default fragment is left
		// in place.
		if (dataFragment != null && dataFragment.isEmpty() == false) {

			if (isValidDataFragment(dataFragment) == false) {
				throw new Exception("Invalid response data fragment.");
			}

			msgResponse._report = extractReport(dataFragment);
			msgResponse._dataFragment = null; // no longer required
		}

		return msgResponse;
	}

	private static MessageReport extractReport(String dataFragment) throws Exception
	{
		MessageReportReader reportReader = new MessageReportReader();
		reportReader.setData(dataFragment);
		
		return reportReader.read();
	}

	public static boolean isValidDataFragment(String dataFragment)
	{
		// The pattern is anchored with ^ and $, so the fragment must be exactly one data element
		// from start to end.
		return MessageUtil.isRegexMatch(String.format("%s%s%s", "^", DATA_FRAGMENT_PATTERN, "$"), dataFragment, true);
	}

	public MessageReport getReport()
	{
		return _report;
	}
}
