/*
 * Stand-in for the messaging server, for the tests and the README example; it is not the real
 * service. It serves the one account in stubs/account.xml, only the resources the library calls,
 * and keeps what is sent in memory until it stops.
 *
 * Start it from the project root:   java stubs/MessagingServer.java [httpPort]
 * HTTPS on 443 with the test certificate for localhost in stubs/localhost.p12 (store password
 * "stand-in"), and plain HTTP on httpPort when one is given. Both listen on loopback only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessagingServer
{
	// Handshake ids, as the library's RequestHandshake has them
	static final int HSHK_OK = 0, HSHK_ERR_RH_HTTP_ACCEPT = 1101, HSHK_ERR_RH_CONTENT_TYPE = 1102,
		HSHK_ERR_UA_MODEL = 1201, HSHK_ERR_UA_AUTH = 1203, HSHK_ERR_BAD_REQUEST = 1402,
		HSHK_ERR_MR_BATCH_ID = 1501, HSHK_ERR_MR_DESTINATIONS = 1502, HSHK_ERR_MR_VOICE_FILE = 1505,
		HSHK_ERR_SM_PROCESSED = 1801, HSHK_ERR_SM_CANCELLED = 1802, HSHK_ERR_SM_NOT_SCHEDULED = 1803,
		HSHK_ERR_SM_REFERENCE_ID = 1804, HSHK_ERR_SM_CATEGORY = 1806, HSHK_ERR_SM_DATETIME = 1807;
	// Destination statuses and validations, as DestinationStatus and DestinationValidation have them
	static final int DS_SCHEDULE_CANCELLED = 2102, DS_SCHEDULE_DELETED = 2103, DS_SUBMIT_SCHEDULED = 2104,
		DS_SUBMITTED = 2109, DS_DELIVERED = 2110,
		DS_REJECTED_VALUES_EMPTY = 2115, DS_REJECTED_VALUES_COUNT = 2118, DS_REJECTED_DESTINATION = 2119,
		DS_REJECTED_INSUFF_CREDIT = 2121, DV_ERR_DESTINATION_ID = 2403;

	static final String STORE_PASSWORD = "stand-in";
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Pattern VARIABLE = Pattern.compile("\\{\\$([A-Za-z0-9_]+)\\}");

	static Document _account;
	static String _settingsXml;
	static BigDecimal _balance;
	static final Map<String, String> _routes = new HashMap<>();
	static final Map<String, Message> _messages = new LinkedHashMap<>();

	static class Destination
	{
		// mode: the add, update or delete group of a scheduled message update
		String to, id, country, text, submitted, reported, mode;
		String[] values;
		int status, parts;
	}

	static class Message
	{
		String batch, category;
		Map<String, String> fields = new HashMap<>();
		boolean personalised;
		// The handshake that later scheduled-message calls answer once it is cancelled or dispatched
		int closed;
		List<Destination> destinations = new ArrayList<>();
	}

	static class Refusal extends Exception
	{
		final int handshake;
		Refusal(int handshake) { this.handshake = handshake; }
	}

	public static void main(String[] args) throws Exception
	{
		// The server sends no white space between tags, so none is kept from the file.
		String text = Files.readString(Path.of("stubs/account.xml")).replaceAll(">\\s+<", "><");
		_account = parse(text.getBytes(StandardCharsets.UTF_8));
		_settingsXml = text.substring(text.indexOf("<settings>"), text.indexOf("</settings>") + "</settings>".length());
		_balance = new BigDecimal(value("balance"));

		NodeList filters = _account.getElementsByTagName("filter");
		for (int i = 0; i < filters.getLength(); i++)
		{
			Element filter = (Element) filters.item(i);
			_routes.put(childText(filter, "dialCode"), childText(filter, "countryCode"));
		}

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = Files.newInputStream(Path.of("stubs/localhost.p12")))
		{
			ks.load(is, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Each exchange gets its own thread, so a client that never finishes its body holds up no
		// other.
		https.setExecutor(Executors.newCachedThreadPool());
		https.createContext("/v5/", MessagingServer::handle);
		https.start();

		if (args.length > 0)
		{
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
			http.createContext("/v5/", MessagingServer::handle);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}

		System.out.println("Stand-in messaging server listening: https 443" + (args.length > 0 ? ", http " + args[0] : ""));
	}

	static void handle(HttpExchange exchange) throws java.io.IOException
	{
		String accept = exchange.getRequestHeaders().getFirst("Accept");
		boolean gzbin = "gzbin/xml".equals(accept);
		String resource = exchange.getRequestURI().getPath().substring("/v5/".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply;

		try
		{
			if (!gzbin && !"application/xml".equals(accept))
				throw new Refusal(HSHK_ERR_RH_HTTP_ACCEPT);

			String data;
			synchronized (MessagingServer.class)
			{
				boolean loadSettings = authorise(exchange.getRequestHeaders().getFirst("Authorization"));
				data = answer(resource, loadSettings, read(exchange.getRequestHeaders().getFirst("Content-Type"), body));
			}
			reply = data == null ? null : envelope(HSHK_OK, data);
		}
		catch (Refusal r)
		{
			reply = envelope(r.handshake, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			reply = envelope(HSHK_ERR_BAD_REQUEST, null);
		}

		int code = reply == null ? 404 : 200;
		byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);

		// A GZBIN reply is the Base64 text of the gzipped envelope.
		if (gzbin && reply != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos))
			{
				gz.write(out);
			}
			out = Base64.getEncoder().encode(bos.toByteArray());
		}

		exchange.getResponseHeaders().set("Content-Type", gzbin ? "gzbin/xml" : "application/xml");
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/**
	 * Checks "key <apiKey>" or "factor <Base64 of login__::password>"; a trailing " ls" asks for
	 * the account settings.
	 */
	static boolean authorise(String auth) throws Refusal
	{
		String[] parts = auth == null ? new String[0] : auth.split(" ");
		String expected;

		if (parts.length > 1 && parts[0].equals("key"))
			expected = value("apiKey");
		else if (parts.length > 1 && parts[0].equals("factor"))
			expected = Base64.getEncoder().encodeToString((value("login") + "__::" + value("password")).getBytes(StandardCharsets.UTF_8));
		else
			throw new Refusal(HSHK_ERR_UA_MODEL);

		if (!parts[1].equals(expected))
			throw new Refusal(HSHK_ERR_UA_AUTH);

		return parts.length > 2 && parts[2].equals("ls");
	}

	/**
	 * The reply's data for a resource, null for an unknown resource (404).
	 */
	static String answer(String resource, boolean loadSettings, Message request) throws Exception
	{
		if (resource.equals("auth"))
			return loadSettings ? "<data>" + _settingsXml + "</data>" : "";

		if (resource.equals("account/balance"))
			return "<data>" + element("balance", _balance.toPlainString()) + element("model", value("model"))
				+ element("currencyName", value("currencyName")) + element("currencyCode", value("currencyCode")) + "</data>";

		if (resource.equals("message/sms/send") || resource.equals("message/voice/send"))
			return send(resource.split("/")[1], request);

		String scheduledPrefix = "message/scheduled/";
		if (resource.startsWith(scheduledPrefix))
			return scheduled(resource.substring(scheduledPrefix.length()), request);

		String destsPrefix = "report/message/delivery/destinations/";
		if (resource.startsWith(destsPrefix))
			return deliveryReport(messageOf(resource.substring(destsPrefix.length())), request.destinations);

		String reportPrefix = "report/message/delivery/";
		if (resource.startsWith(reportPrefix))
		{
			Message m = messageOf(resource.substring(reportPrefix.length()));
			return deliveryReport(m, m.destinations);
		}

		return null;
	}

	static Message messageOf(String batch) throws Refusal
	{
		Message m = _messages.get(batch);
		if (m == null)
			throw new Refusal(HSHK_ERR_MR_BATCH_ID);
		return m;
	}

	static String send(String category, Message m) throws Refusal
	{
		if (m.destinations.isEmpty())
			throw new Refusal(HSHK_ERR_MR_DESTINATIONS);

		if (category.equals("voice") && m.fields.get("template") == null && m.fields.get("voice_file") == null)
			throw new Refusal(HSHK_ERR_MR_VOICE_FILE);

		m.batch = UUID.randomUUID().toString().replace("-", "");
		m.category = category;

		for (Destination d : m.destinations)
			if (d.id == null)
				d.id = UUID.randomUUID().toString().replace("-", "");

		submit(m);
		_messages.put(m.batch, m);
		return report(m, false, m.destinations);
	}

	/**
	 * Routes, fills and charges every destination of a message afresh: scheduled when the message
	 * has a schedule, else submitted, or rejected.
	 */
	static void submit(Message m)
	{
		boolean voice = m.category.equals("voice");
		String text = m.fields.get("text");
		List<String> variables = variables(text);
		m.personalised = !variables.isEmpty() && !"false".equals(m.fields.get("personalise"));
		int type = Integer.parseInt(m.fields.getOrDefault("type", "0"));
		String now = LocalDateTime.now().format(DATE_TIME);

		for (Destination d : m.destinations)
		{
			d.status = 0;
			d.country = null;

			for (Map.Entry<String, String> route : _routes.entrySet())
				if (d.to.startsWith(route.getKey()))
					d.country = route.getValue();

			d.text = text;
			d.submitted = now;

			if (d.country == null)
				d.status = DS_REJECTED_DESTINATION;
			else if (m.personalised && (d.values == null || d.values.length == 0))
				d.status = DS_REJECTED_VALUES_EMPTY;
			else if (m.personalised && d.values.length != variables.size())
				d.status = DS_REJECTED_VALUES_COUNT;

			if (m.personalised && d.status == 0)
			{
				String[] values = d.values;
				d.text = VARIABLE.matcher(text).replaceAll(v -> Matcher.quoteReplacement(values[variables.indexOf(v.group(1))]));
			}

			d.parts = voice ? 1 : parts(d.text, type);

			if (d.status == 0 && cost(d).compareTo(_balance) > 0)
				d.status = DS_REJECTED_INSUFF_CREDIT;
			else if (d.status == 0)
			{
				_balance = _balance.subtract(cost(d));
				d.status = m.fields.containsKey("schedule_dateTime") ? DS_SUBMIT_SCHEDULED : DS_SUBMITTED;
			}
		}
	}

	static BigDecimal cost(Destination d)
	{
		return new BigDecimal(value("price")).multiply(BigDecimal.valueOf(d.parts));
	}

	/**
	 * Gives back the credit of a message's scheduled destinations and sets them to status.
	 */
	static void release(Message m, int status)
	{
		for (Destination d : m.destinations)
		{
			if (d.status == DS_SUBMIT_SCHEDULED)
			{
				_balance = _balance.add(cost(d));
				d.status = status;
			}
		}
	}

	/**
	 * message/scheduled/load, or {action}/{batch} with action load, destinations/load, update,
	 * cancel or dispatch.
	 */
	static String scheduled(String action, Message request) throws Refusal
	{
		if (action.equals("load"))
			return loadScheduled(request);

		int slash = action.lastIndexOf('/');
		if (slash < 0)
			return null;

		Message m = _messages.get(action.substring(slash + 1));
		if (m == null)
			throw new Refusal(HSHK_ERR_SM_REFERENCE_ID);
		if (m.closed != 0)
			throw new Refusal(m.closed);
		if (!m.fields.containsKey("schedule_dateTime"))
			throw new Refusal(HSHK_ERR_SM_NOT_SCHEDULED);

		switch (action.substring(0, slash))
		{
			case "load":
				return "<data>" + properties(m) + "</data>";

			case "destinations/load":
				StringBuilder sb = new StringBuilder("<data><destinations>");
				for (Destination d : m.destinations)
				{
					sb.append("<item>").append(element("to", d.to)).append(element("id", d.id));
					if (d.values != null)
					{
						sb.append("<values>");
						for (String v : d.values)
							sb.append(element("value", v));
						sb.append("</values>");
					}
					sb.append("</item>");
				}
				return sb.append("</destinations></data>").toString();

			case "update":
				return update(m, request);

			case "cancel":
				release(m, DS_SCHEDULE_CANCELLED);
				m.closed = HSHK_ERR_SM_CANCELLED;
				return report(m, false, m.destinations);

			case "dispatch":
				String now = LocalDateTime.now().format(DATE_TIME);
				for (Destination d : m.destinations)
				{
					if (d.status == DS_SUBMIT_SCHEDULED)
					{
						d.status = DS_SUBMITTED;
						d.submitted = now;
					}
				}
				m.closed = HSHK_ERR_SM_PROCESSED;
				return report(m, false, m.destinations);

			default:
				return null;
		}
	}

	/**
	 * The scheduled messages of a category, and within a date range when one is given (read in its
	 * offset, else the account's).
	 */
	static String loadScheduled(Message request) throws Refusal
	{
		String category = request.fields.get("category");
		if (!"1".equals(category) && !"2".equals(category))
			throw new Refusal(HSHK_ERR_SM_CATEGORY);

		// XML nests the range in dateTime; a key-value body has from, to and offset (read as
		// schedule_offset).
		Map<String, String> f = request.fields;
		String from = f.getOrDefault("dateTime_from", f.get("from")), to = f.getOrDefault("dateTime_to", f.get("to"));
		String offset = f.getOrDefault("dateTime_offset", f.getOrDefault("schedule_offset", accountOffset()));
		StringBuilder sb = new StringBuilder("<data>");

		for (Message m : _messages.values())
		{
			if (m.closed != 0 || !m.fields.containsKey("schedule_dateTime") || !category.equals(m.category.equals("sms") ? "1" : "2"))
				continue;

			Instant at = instant(m.fields.get("schedule_dateTime"), m.fields.getOrDefault("schedule_offset", accountOffset()));
			if (from == null || (!at.isBefore(instant(from, offset)) && !at.isAfter(instant(to, offset))))
				sb.append(properties(m));
		}

		return sb.append("</data>").toString();
	}

	/**
	 * A scheduled message's properties as the library's message properties reader reads them.
	 */
	static String properties(Message m)
	{
		boolean sms = m.category.equals("sms");
		StringBuilder sb = new StringBuilder("<message>").append(element("batch", m.batch)).append(element("category", sms ? 1 : 2));

		if (sms)
			sb.append(element("text", m.fields.get("text"))).append(element("type", m.fields.getOrDefault("type", "0")))
				.append(element("personalise", m.personalised));

		sb.append(element("sender", m.fields.get("sender"))).append(element("template", m.fields.get("template")))
			.append("<schedule>").append(element("dateTime", m.fields.get("schedule_dateTime")))
			.append(element("offset", m.fields.getOrDefault("schedule_offset", accountOffset()))).append("</schedule>");

		if (m.fields.containsKey("callback_url"))
			sb.append("<callback>").append(element("url", m.fields.get("callback_url")))
				.append(element("accept", m.fields.get("callback_accept"))).append("</callback>");

		return sb.append("</message>").toString();
	}

	/**
	 * Applies new properties and the add, update and delete groups, then submits the message
	 * afresh; the reply lists only the destinations the groups named.
	 */
	static String update(Message m, Message request)
	{
		release(m, 0);
		List<Destination> touched = new ArrayList<>();

		for (Destination r : request.destinations)
		{
			Destination d = "add".equals(r.mode) ? r : m.destinations.stream().filter(x -> x.id.equals(r.id)).findFirst().orElse(null);

			if (d == null)
				d = r;
			else if ("add".equals(r.mode))
			{
				if (r.id == null)
					r.id = UUID.randomUUID().toString().replace("-", "");
				m.destinations.add(r);
			}
			else if ("update".equals(r.mode))
			{
				d.to = r.to;
				if (r.values != null)
					d.values = r.values;
			}
			else
			{
				m.destinations.remove(d);
				d.status = DS_SCHEDULE_DELETED;
			}

			touched.add(d);
		}

		// New text decides personalisation again, unless the update says otherwise.
		if (request.fields.containsKey("text"))
			m.fields.remove("personalise");
		request.fields.keySet().removeIf(k -> k.startsWith("to") || k.startsWith("values"));
		m.fields.putAll(request.fields);

		submit(m);
		return report(m, false, touched);
	}

	static Instant instant(String dateTime, String offset) throws Refusal
	{
		try
		{
			return LocalDateTime.parse(dateTime, DATE_TIME).toInstant(ZoneOffset.of(offset));
		}
		catch (DateTimeException ex)
		{
			throw new Refusal(HSHK_ERR_SM_DATETIME);
		}
	}

	/**
	 * The offset of the account's time zone, from the zones its settings list.
	 */
	static String accountOffset()
	{
		NodeList zones = _account.getElementsByTagName("zone");

		for (int i = 0; i < zones.getLength(); i++)
		{
			Element zone = (Element) zones.item(i);
			if ((childText(zone, "region") + "/" + childText(zone, "city")).equals(value("timeZone")))
				return childText(zone, "offset");
		}

		return null;
	}

	/**
	 * Submitted destinations are delivered once their report is asked for; an id the message does
	 * not hold comes back with a validation error.
	 */
	static String deliveryReport(Message m, List<Destination> asked)
	{
		String now = LocalDateTime.now().format(DATE_TIME);
		List<Destination> items = new ArrayList<>();

		for (Destination a : asked)
		{
			// Ids asked for in a key-value body arrive in the "to" field.
			String id = a.id != null ? a.id : a.to;
			Destination found = m.destinations.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);

			if (found == null)
			{
				found = new Destination();
				found.id = id;
			}
			else if (found.status == DS_SUBMITTED)
			{
				found.status = DS_DELIVERED;
				found.reported = now;
			}
			items.add(found);
		}

		return report(m, true, items);
	}

	static String report(Message m, boolean delivery, List<Destination> items)
	{
		StringBuilder sb = new StringBuilder("<data>");
		sb.append(element("batch", m.batch)).append(element("category", m.category));

		if (m.category.equals("sms"))
			sb.append(element("text", m.fields.get("text"))).append(element("type", m.fields.getOrDefault("type", "0")));

		sb.append(element("sender", m.fields.get("sender"))).append(element("personalised", m.personalised))
			.append(element("delivery", delivery)).append(element("destinationscount", items.size())).append("<destinations>");

		for (Destination d : items)
		{
			sb.append("<item>").append(element("to", d.to)).append(element("id", d.id)).append(element("country", d.country));

			if (d.status == 0)
				sb.append("<validation>").append(element("id", DV_ERR_DESTINATION_ID)).append("</validation>");
			else
				sb.append("<status>").append(element("id", d.status)).append("</status>").append(element("messageCount", d.parts))
					.append(element("submitDateTime", d.submitted)).append(element("reportDateTime", d.reported))
					.append(element("message", d.text));

			sb.append("</item>");
		}

		return sb.append("</destinations></data>").toString();
	}

	/**
	 * Reads a request body, in the form its Content-Type names, into a message: its fields under
	 * the key-value names (XML's schedule/dateTime as schedule_dateTime) and its destinations.
	 */
	static Message read(String contentType, byte[] body) throws Exception
	{
		Message m = new Message();
		if (body.length == 0)
			return m;

		if (contentType == null)
			throw new Refusal(HSHK_ERR_RH_CONTENT_TYPE);

		if (contentType.endsWith("/xml"))
		{
			for (Node n = parse(body).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeName().equals("destinations"))
				{
					for (Node to = n.getFirstChild(); to != null; to = to.getNextSibling())
					{
						// An update groups its items in add, update and delete.
						if (!to.getNodeName().matches("add|update|delete"))
							m.destinations.add(readDestination((Element) to));
						else
							for (Node item = to.getFirstChild(); item != null; item = item.getNextSibling())
							{
								Destination d = readDestination((Element) item);
								d.mode = to.getNodeName();
								m.destinations.add(d);
							}
					}
				}
				else if (n.getFirstChild() instanceof Element)
				{
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
						m.fields.put(n.getNodeName() + "_" + c.getNodeName(), c.getTextContent());
				}
				else
					m.fields.put(n.getNodeName(), n.getTextContent());
			}
			return m;
		}

		if (contentType.endsWith("/x-www-form-urlencoded"))
		{
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				m.fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		else if (contentType.startsWith("multipart/form-data"))
		{
			// The header's boundary parameter gives the delimiter "--boundary". Each part follows a
			// delimiter line and ends at the line break before the next; "--boundary--" closes the
			// body. A part is its headers, a blank line and the value.
			Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(contentType);
			if (!boundary.find())
				throw new Refusal(HSHK_ERR_RH_CONTENT_TYPE);

			String delimiter = "\r?\n--" + Pattern.quote(boundary.group(1));
			String[] raw = ("\n" + new String(body, StandardCharsets.ISO_8859_1)).split(delimiter + "--", 2);
			if (raw.length < 2)
				throw new Refusal(HSHK_ERR_RH_CONTENT_TYPE);

			String[] parts = raw[0].split(delimiter + "\r?\n");
			for (int i = 1; i < parts.length; i++)
			{
				String[] part = parts[i].split("\r?\n\r?\n", 2);
				Matcher name = Pattern.compile("name=([^;\\s]+)").matcher(part[0]);
				name.find();
				byte[] bytes = part[1].getBytes(StandardCharsets.ISO_8859_1);
				m.fields.put(name.group(1), bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8));
			}
		}
		else
			throw new Refusal(HSHK_ERR_RH_CONTENT_TYPE);

		m.fields.put("schedule_dateTime", m.fields.remove("schedule"));
		m.fields.put("schedule_offset", m.fields.remove("offset"));
		m.fields.values().removeIf(v -> v == null);

		readItems(m, "to", "values", null);
		readItems(m, "to-add", "values-add", "add");
		readItems(m, "to-update", "values-update", "update");
		readItems(m, "to-delete", "", "delete");
		return m;
	}

	/**
	 * A key-value destinations field: "number" or "id@number" items ("number@id" in to-add, ids
	 * alone in to-delete), with one group in the values field per destination.
	 */
	static void readItems(Message m, String key, String valuesKey, String mode)
	{
		String[] groups = m.fields.containsKey(valuesKey) ? m.fields.get(valuesKey).split("__#") : new String[0];
		String[] items = m.fields.containsKey(key) ? m.fields.get(key).split(",") : new String[0];

		for (int i = 0; i < items.length; i++)
		{
			Destination d = new Destination();
			String[] pair = items[i].split("@", 2);
			boolean numberFirst = "add".equals(mode);
			d.id = pair.length == 1 ? ("delete".equals(mode) ? pair[0] : null) : pair[numberFirst ? 1 : 0];
			d.to = pair.length == 1 ? ("delete".equals(mode) ? null : pair[0]) : pair[numberFirst ? 0 : 1];
			d.values = i < groups.length ? groups[i].split("__@", -1) : null;
			d.mode = mode;
			m.destinations.add(d);
		}
	}

	/**
	 * A destination written as <to>number</to>, <to><id/><number/><values>…</values></to>, or
	 * the <id> of a destinations delivery request.
	 */
	static Destination readDestination(Element e)
	{
		Destination d = new Destination();

		if (e.getNodeName().equals("id"))
		{
			d.id = e.getTextContent();
			return d;
		}

		if (!(e.getFirstChild() instanceof Element))
		{
			d.to = e.getTextContent();
			return d;
		}

		d.id = childText(e, "id");
		d.to = childText(e, "number");
		NodeList values = e.getElementsByTagName("value");
		d.values = values.getLength() == 0 ? null : new String[values.getLength()];

		for (int i = 0; i < values.getLength(); i++)
			d.values[i] = values.item(i).getTextContent();

		return d;
	}

	/**
	 * Variable names in the order they first appear, as the library's SMSComposer lists them.
	 */
	static List<String> variables(String text)
	{
		List<String> names = new ArrayList<>();
		Matcher m = VARIABLE.matcher(text == null ? "" : text);

		while (m.find())
			if (!names.contains(m.group(1)))
				names.add(m.group(1));

		return names;
	}

	/**
	 * Parts of an SMS: 160 characters in one GSM part, 153 in each of several; 70 and 67 for
	 * unicode (types 1 and 3).
	 */
	static int parts(String text, int type)
	{
		boolean unicode = type == 1 || type == 3;
		int single = unicode ? 70 : 160, multi = unicode ? 67 : 153, length = text == null ? 0 : text.length();
		return length <= single ? 1 : (length + multi - 1) / multi;
	}

	static String envelope(int handshake, String data)
	{
		return "<response><handshake>" + element("id", handshake) + "</handshake>" + (data == null ? "" : data) + "</response>";
	}

	static String element(String name, Object value)
	{
		if (value == null)
			return "";

		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	static Document parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String value(String name)
	{
		return _account.getElementsByTagName(name).item(0).getTextContent();
	}

	static String childText(Element e, String name)
	{
		NodeList nodes = e.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
