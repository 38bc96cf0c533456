package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portal stand-in: a small working replacement for the publisher's portal server, which can't
 * be had here. It listens on 127.0.0.1, answers the API paths that the app posts to (the xbook_*
 * strings) from its catalog (stubs/portal/catalog.json) and the request, and serves the files that
 * its answers link: covers, promotion images, preview and full packages built from the catalog,
 * the UI package, and media, with Range requests answered by 206.
 *
 * Start: {@code mvn -B -q compile exec:java -Dexec.mainClass=portal.PortalServer} (port 8470, where
 * xbook_domain points).
 */
public class PortalServer {

	private static final String API = "/xbook/";
	private static final String FILES = "/files/";

	private final HttpServer mServer;
	private final File mDataDir;
	private final JSONObject mCatalog;
	private final String mPortalKey;
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

	private final List<String> mTokens = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mPaidPayKeys = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<String> mPaidItemsByEmail = Collections.synchronizedList(new ArrayList<String>());
	/** Registration ids sent by push register. */
	public final List<String> registrationIds = Collections.synchronizedList(new ArrayList<String>());
	/** analytic_data of each analytics hook post. */
	public final List<String> analyticRecords = Collections.synchronizedList(new ArrayList<String>());
	/** Signed data of each in-app billing order registered. */
	public final List<String> billingOrders = Collections.synchronizedList(new ArrayList<String>());

	public PortalServer(int port, File dataDir) throws IOException, JSONException {
		mDataDir = dataDir;
		mCatalog = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()), StandardCharsets.UTF_8));
		mPortalKey = mCatalog.getString("portal_key");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8470;
		PortalServer server = new PortalServer(port, new File(args.length > 1 ? args[1] : "stubs/portal"));
		server.start();
		System.out.println("portal stand-in listening on " + server.getBaseUrl());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public String getPortalKey() {
		return mPortalKey;
	}

	private volatile boolean mHeld;

	/** For tests only: while held, every file being sent stops after its first kilobyte. */
	public void hold(boolean held) {
		mHeld = held;
	}

	/**
	 * For tests only: records a PayPal payment, the only way anything counts as paid here.
	 */
	public void recordPayPalPayment(String itemId, String payKey, String email) {
		mPaidPayKeys.put(payKey, itemId);
		mPaidItemsByEmail.add(itemId + "/" + email);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(API)) {
				Map<String, String> form = parseForm(exchange.getRequestBody());
				Object answer = answer(path.substring(API.length()), form);
				send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (path.startsWith(FILES)) {
				byte[] file = file(path.substring(FILES.length()));
				if (file == null) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					sendRange(exchange, file);
				}
			} else {
				send(exchange, 404, new byte[0], "text/plain");
			}
		} catch (IOException clientGone) {
			// the app closed the connection, as a cancelled download does
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void sendRange(HttpExchange exchange, byte[] file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int start = 0;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
		}
		if (start > 0 && start < file.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(206, file.length - start);
		} else {
			start = 0;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = start; offset < file.length; offset += 1024) {
				out.write(file, offset, Math.min(1024, file.length - offset));
				out.flush();
				while (mHeld) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------- API

	private Object answer(String call, Map<String, String> form) throws Exception {
		switch (call) {
		case "sign_in":
			return signIn(form.get("email"), form.get("password"));
		case "verify_token":
			return new JSONObject().put("is_authenticated", mTokens.contains(form.get("token")));
		case "list_portal_detail":
			if (!mTokens.contains(form.get("token"))) {
				return status("fail");
			}
			return status("ok").put("portal_detail_list", new JSONArray().put(
					new JSONObject().put("key", mPortalKey).put("domain", getBaseUrl()).put("name", mCatalog.optString("portal_name"))));
		}
		if (!mPortalKey.equals(form.get("portal_key")) && !call.equals("analytics_hook")
				&& !call.equals("previewer_get_upgrade_information")) {
			return status("fail").put("message", "unknown portal key");
		}
		switch (call) {
		case "portal_preferences":
			return status("ok").put("url", getBaseUrl() + FILES + "uipack.zip");
		case "store_index_json":
			return storeIndex();
		case "promotion":
			return promotions();
		case "portal_info":
			return status("ok").put("name", mCatalog.optString("portal_name")).put("portal_key", mPortalKey);
		case "prepurchase":
			return status(issue(form.get("item_id")) != null ? "ok" : "fail");
		case "freepurchase": {
			JSONObject issue = issue(form.get("item_id"));
			if (issue == null || issue.optDouble("price") != 0) {
				return status("fail");
			}
			return status("ok").put("download_url", packageUrl(issue, false));
		}
		case "in_app_billing_register_orders":
			billingOrders.add(form.get("signed_data"));
			return status("ok");
		case "in_app_billing_purchase": {
			JSONObject issue = issueWith("in_app_billing_product_id", form.get("in_app_billing_product_id"));
			String orderId = form.get("order_id");
			if (issue == null || orderId == null || orderId.isEmpty()) {
				return status("fail");
			}
			return status("ok").put("download_url", packageUrl(issue, false));
		}
		case "paypal_get_merchant_account":
			return new JSONObject(mCatalog.getJSONObject("paypal").toString());
		case "paypal_purchase": {
			JSONObject issue = issue(form.get("item_id"));
			String itemId = mPaidPayKeys.get(form.get("pay_key"));
			if (issue == null || !issue.getString("item_id").equals(itemId)) {
				return status("fail");
			}
			return status("completed").put("download_url", packageUrl(issue, false));
		}
		case "paypal_check_purchase_issue": {
			JSONObject issue = issue(form.get("item_id"));
			if (issue == null || !mPaidItemsByEmail.contains(form.get("item_id") + "/" + form.get("email"))) {
				return status("unpaid");
			}
			return status("paid").put("download_url", packageUrl(issue, false));
		}
		case "push_c2dm_register":
			registrationIds.add(form.get("registration_id"));
			return status("ok");
		case "get_upgrade_information":
			return new JSONObject().put("latest_version", mCatalog.getString("latest_version"));
		case "previewer_get_upgrade_information":
			return new JSONObject().put("latest_version", mCatalog.getString("previewer_latest_version"));
		case "analytics_hook":
			analyticRecords.add(form.get("analytic_data"));
			return status("ok");
		case "download_complete_acknowledgement":
			return new JSONObject().put("item_id", form.get("item_id")).put("device_id", form.get("device_id"));
		default:
			return status("error").put("message", "unknown call " + call);
		}
	}

	private static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private JSONObject signIn(String email, String password) throws JSONException {
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			return status("error").put("message", "e-mail and password are required");
		}
		JSONArray accounts = mCatalog.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("email").equals(email) && account.getString("password").equals(password)) {
				String token = UUID.randomUUID().toString();
				mTokens.add(token);
				return status("ok").put("token", token);
			}
		}
		return status("fail").put("message", "wrong e-mail or password");
	}

	private JSONObject issue(String itemId) throws JSONException {
		return issueWith("item_id", itemId);
	}

	private JSONObject issueWith(String key, String value) throws JSONException {
		JSONArray issues = mCatalog.getJSONArray("issues");
		for (int i = 0; i < issues.length(); i++) {
			if (issues.getJSONObject(i).getString(key).equals(value)) {
				return issues.getJSONObject(i);
			}
		}
		return null;
	}

	private String packageUrl(JSONObject issue, boolean preview) throws JSONException {
		return getBaseUrl() + FILES + (preview ? "preview/" : "full/") + issue.getString("item_id") + ".zip";
	}

	private JSONObject storeIndex() throws Exception {
		JSONArray list = new JSONArray();
		JSONArray issues = mCatalog.getJSONArray("issues");
		for (int i = 0; i < issues.length(); i++) {
			JSONObject issue = issues.getJSONObject(i);
			String id = issue.getString("item_id");
			list.put(new JSONObject().put("item_id", id).put("title", issue.getString("title"))
					.put("author", issue.getString("author")).put("price", issue.getDouble("price"))
					.put("in_app_billing_product_id", issue.getString("in_app_billing_product_id"))
					.put("issue_label", issue.getString("issue_label"))
					.put("cover_thumbnail_url", getBaseUrl() + FILES + "cover/" + id + ".png")
					.put("is_published", true).put("preview_url", packageUrl(issue, true))
					.put("description", issue.getString("description"))
					.put("category_ids", issue.getInt("category_ids"))
					.put("package_size", file("full/" + id + ".zip").length).put("is_compatible", true));
		}
		return new JSONObject().put("issue_list", list).put("category_list", new JSONArray(mCatalog.getJSONArray("categories").toString()));
	}

	private JSONArray promotions() throws JSONException {
		JSONArray promotions = new JSONArray(mCatalog.getJSONArray("promotions").toString().replace("{base}", getBaseUrl()));
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject promotion = promotions.getJSONObject(i);
			promotion.put("image_url", getBaseUrl() + FILES + "promotion/" + i + ".png");
			promotion.remove("color");
		}
		return promotions;
	}

	// ---------------------------------------------------------------------------------- files

	private synchronized byte[] file(String name) throws Exception {
		byte[] file = mFiles.get(name);
		if (file == null) {
			file = build(name);
			if (file != null) {
				mFiles.put(name, file);
			}
		}
		return file;
	}

	private byte[] build(String name) throws Exception {
		String[] parts = name.split("/");
		String stem = parts[parts.length - 1].replaceAll("\\.[^.]*$", "");
		if (parts.length == 2 && parts[0].equals("cover") && issue(stem) != null) {
			return image(96, 128, issue(stem).getString("color"), "png");
		}
		if (parts.length == 2 && parts[0].equals("promotion") && stem.matches("\\d+")
				&& Integer.parseInt(stem) < mCatalog.getJSONArray("promotions").length()) {
			return image(480, 160, mCatalog.getJSONArray("promotions").getJSONObject(Integer.parseInt(stem)).getString("color"), "png");
		}
		if (parts.length == 2 && (parts[0].equals("full") || parts[0].equals("preview")) && issue(stem) != null) {
			return issuePackage(issue(stem), parts[0].equals("preview"));
		}
		if (name.equals("uipack.zip")) {
			return uiPackage();
		}
		if (parts.length == 2 && parts[0].equals("media")) {
			return media(stem);
		}
		File data = new File(mDataDir, name);
		if (parts.length == 2 && parts[0].equals("web") && data.isFile()) {
			return Files.readAllBytes(data.toPath());
		}
		return null;
	}

	private static byte[] image(int width, int height, String color, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(color).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A media placeholder: 64 KiB of bytes made from its name, for the players to fetch. */
	private static byte[] media(String name) {
		byte[] bytes = new byte[64 * 1024];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i ^ name.hashCode());
		}
		return bytes;
	}

	/** The key that a package of this portal is encrypted with, as the app derives it. */
	private String aesKey(String itemId) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest((mPortalKey + itemId + "pparehtom").getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.substring(0, 16);
	}

	private byte[] encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		return cipher.doFinal(data);
	}

	private byte[] issuePackage(JSONObject issue, boolean preview) throws Exception {
		String id = issue.getString("item_id");
		boolean encrypted = issue.optBoolean("encrypted");
		String key = aesKey(id);
		JSONArray pages = new JSONArray(issue.getJSONArray("pages").toString().replace("{base}", getBaseUrl()));
		int count = preview ? Math.min(issue.getInt("preview_pages"), pages.length()) : pages.length();
		Color base = Color.decode(issue.getString("color"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			JSONArray configPages = new JSONArray();
			boolean hasMedia = false;
			for (int i = 0; i < count; i++) {
				JSONObject page = pages.getJSONObject(i);
				String file = "p" + (i + 1) + ".jpg";
				// each page its own shade of the issue's colour, so that pages tell apart
				String color = String.format("#%06x", base.brighter().getRGB() & 0xffffff ^ (i * 0x203040));
				put(zip, "source/" + file, image(480, 640, color, "jpg"));
				put(zip, "thumbnail/" + file, image(120, 160, color, "jpg"));
				JSONObject configPage = new JSONObject().put("page_label", page.getString("label"))
						.put("landscape_position", page.getString("landscape_position")).put("areas", page.getJSONArray("areas"));
				if (encrypted) {
					configPage.put("source_file", new JSONObject().put("filename", "source/" + file))
							.put("thumbnail_file", new JSONObject().put("filename", "thumbnail/" + file))
							.put("page_id", "p" + (i + 1));
				} else {
					configPage.put("filename", file).put("thumbnail_filename", file);
				}
				configPages.put(configPage);
				hasMedia |= page.getJSONArray("areas").toString().contains("clip.mp4");
			}
			if (hasMedia) {
				put(zip, "media/clip.mp4", encrypt(key, media("clip")));
			}
			JSONObject config = new JSONObject().put("title", issue.getString("title"))
					.put("flip_from_right", issue.optBoolean("flip_from_right")).put("enable_page_tags", issue.has("tags"));
			if (issue.has("facebook")) {
				config.put("facebook", issue.getJSONObject("facebook"));
			}
			if (encrypted) {
				put(zip, "version", "1".getBytes());
				put(zip, "issue.config", encrypt(key, config.toString().getBytes(StandardCharsets.UTF_8)));
				put(zip, "pages.config", encrypt(key, new JSONObject().put("pages", configPages).toString().getBytes(StandardCharsets.UTF_8)));
				JSONArray tagTable = new JSONArray();
				JSONArray directory = new JSONArray();
				JSONObject tags = issue.optJSONObject("tags");
				for (Iterator<String> names = tags.keys(); names.hasNext();) {
					String name = names.next();
					JSONArray indexes = new JSONArray();
					for (int k = 0; k < tags.getJSONArray(name).length(); k++) {
						if (tags.getJSONArray(name).getInt(k) < count) {
							indexes.put(tags.getJSONArray(name).getInt(k));
						}
					}
					directory.put(tagTable.length());
					tagTable.put(new JSONObject().put("name", name).put("page_indexes", indexes));
				}
				put(zip, "page_tags.config", encrypt(key, new JSONObject().put("tag_table", tagTable)
						.put("directory_tags", directory).toString().getBytes(StandardCharsets.UTF_8)));
			} else {
				put(zip, "issue.config", config.put("pages", configPages).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private byte[] uiPackage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "assets/config.json", new JSONObject().put("USER_KEY", mPortalKey)
					.put("CATEGORY_MENU_BACKGROUND_COLOR_CODE", "#1F3A5F").put("CATEGORY_MENU_TEXT_COLOR_CODE", "#FFFFFF")
					.put("IS_EMAIL_SHARING_ENABLED", true).put("EMAIL_SUBJECT", "From " + mCatalog.optString("portal_name") + ": [[ BOOK TITLE ]]")
					.put("EMAIL_BODY", "A page of [[ BOOK TITLE ]], from " + mCatalog.optString("portal_name") + ".")
					.toString().getBytes(StandardCharsets.UTF_8));
			put(zip, "assets/about.html", ("<html><body><h1>" + mCatalog.optString("portal_name")
					+ "</h1><p>Previewing the portal " + mPortalKey + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
			put(zip, "drawable/background_landscape.png", image(80, 48, "#D8E4F0", "png"));
			put(zip, "drawable/background_portrait.png", image(48, 80, "#D8E4F0", "png"));
			put(zip, "drawable/header_landscape.png", image(80, 10, "#1F3A5F", "png"));
			put(zip, "drawable/header_portrait.png", image(48, 10, "#1F3A5F", "png"));
			put(zip, "drawable-hdpi/primrary_button_bg.9.png", image(24, 16, "#2E86C1", "png"));
			put(zip, "drawable-hdpi/secondary_button_bg.9.png", image(24, 16, "#7F8C8D", "png"));
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
