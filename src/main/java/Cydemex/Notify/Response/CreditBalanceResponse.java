/*
 * Turns the data fragment of a balance reply into a balance figure and, for the currency credit
 * model, the currency name and code. extractBalanceInfo reads the values by XPath into a map, and
 * create copies them into fields alongside the status and handshake of the source response.
 */
package Cydemex.Notify.Response;

import Cydemex.Notify.Utils.XMLUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CreditBalanceResponse extends APIResponse
{
	private float _balance = 0.0f;
	private String _currencyName;
	private String _currencyCode;
	private boolean _isCurrencyModel = false;

	private final static String CURRENCY_CREDIT_MODEL = "currency";

	private CreditBalanceResponse()
	{
		_currencyName = null;
		_currencyCode = null;
	}

	public static CreditBalanceResponse create(APIResponse apiResp) throws Exception
	{
		CreditBalanceResponse cbr = new CreditBalanceResponse();
		cbr._httpStatusCode = apiResp.getHttpStatusCode();
		cbr._requestHandShake = apiResp.getRequestHandShake();

		HashMap<String, Object> balanceInfo = extractBalanceInfo(apiResp.getDataFragment());

		cbr._dataFragment = null;
		// Under a non-currency model the map holds the balance cut to an int, so a value of 12.75
		// is stored as 12 and parsed back here as 12.0; the currency model keeps 12.75.
		cbr._balance = Float.parseFloat(balanceInfo.get("balance").toString());
		cbr._isCurrencyModel = (boolean) balanceInfo.get("isCurrencyModel");

		// Name and code are read only for the currency model and stay null otherwise.
		cbr._currencyName = cbr._isCurrencyModel ? balanceInfo.get("currencyName").toString() : null;
		cbr._currencyCode = cbr._isCurrencyModel ? balanceInfo.get("currencyCode").toString() : null;

		return cbr;
	}

	private static HashMap<String, Object> extractBalanceInfo(String dataFragment) throws Exception
	{
		Document xmlDoc = XMLUtil.createXMLDocument(dataFragment);		
		XPath xpath = XPathFactory.newInstance().newXPath();

		HashMap<String, Object> balanceInfo = new HashMap<String, Object>();

		// Paths are relative to the document root whose top element is data, matching the outer
		// XML stored by APIResponse.
		float balance = Float.parseFloat(((Node) xpath.compile("data/balance").evaluate(xmlDoc, XPathConstants.NODE)).getTextContent());
		// The model element's text is compared case-insensitively with currency; any other value
		// means a non-currency model.
		boolean hasCurrencyCredit = ((Node) xpath.compile("data/model").evaluate(xmlDoc, XPathConstants.NODE)).getTextContent().equalsIgnoreCase(CURRENCY_CREDIT_MODEL);

		String currencyName = null;
		String currencyCode = null;

		if (hasCurrencyCredit) {

			currencyName = ((Node) xpath.compile("data/currencyName").evaluate(xmlDoc, XPathConstants.NODE)).getTextContent();
			currencyCode = ((Node) xpath.compile("data/currencyCode").evaluate(xmlDoc, XPathConstants.NODE)).getTextContent();
		}

		balanceInfo.put("balance", hasCurrencyCredit ? balance : (int) balance);
		balanceInfo.put("isCurrencyModel", hasCurrencyCredit);
		balanceInfo.put("currencyName", currencyName);
		balanceInfo.put("currencyCode", currencyCode);

		return balanceInfo;

	}

	public float getBalance()
	{
		return _balance;
	}

	public String getCurrencyName()
	{
		return _currencyName;
	}

	public String getCurrencyCode()
	{
		return _currencyCode;
	}

	public boolean isCurrencyModel()
	{
		return _isCurrencyModel;
	}
}
