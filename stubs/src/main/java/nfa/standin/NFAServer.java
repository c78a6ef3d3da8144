package nfa.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the NFA, the central server that commands its sensors and can't be had here: a
 * plain HTTPS server on loopback that answers the sensor's requests at /servlets/NFGServlet.
 * Usage: NFAServer PORT DIR. DIR holds its key pair (nfa.p12, made with keytool at first start),
 * its settings (nfa.properties, read again at each request), the sensors it registered
 * (sensors.properties), what the sensors reported (reports.txt) and the DPI zips (dpi/).
 * It refuses the DPI licence to every sensor that asks as a DPI sensor (type 1 or 2).
 */
public class NFAServer {

	private static final String STORE_PASS = "nfa-stand-in";
	private final File dir;

	private NFAServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("NFA stand-in on https://localhost:" + server.getAddress().getPort() + "/servlets/NFGServlet, settings in "
				+ new File(args[1], "nfa.properties").getAbsolutePath());
	}

	public static HttpsServer start(int port, File dir) throws Exception {
		dir.mkdirs();
		File keyStoreFile = new File(dir, "nfa.p12");
		if (!keyStoreFile.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "nfa",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
					"-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		File settingsFile = new File(dir, "nfa.properties");
		if (!settingsFile.exists()) {
			Properties settings = new Properties();
			settings.setProperty("INSTALLATION_KEY", "sensor-key");
			settings.setProperty("LISTENER_PORT", "9996");
			settings.setProperty("FLOW_COUNT", "2000");
			settings.setProperty("NFG_STATE", "1");
			settings.setProperty("DPI_STATE", "1");
			settings.setProperty("SENSOR_STATE", "0");
			settings.setProperty("PPM_FILE", "");
			store(settings, settingsFile);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
			keyStore.load(fis, STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASS.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		NFAServer nfa = new NFAServer(dir);
		server.createContext("/servlets/NFGServlet", exchange -> {
			try {
				nfa.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws Exception {
		Headers request = exchange.getRequestHeaders();
		Headers response = exchange.getResponseHeaders();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Properties settings = load(new File(dir, "nfa.properties"));
		File stateFile = new File(dir, "sensors.properties");
		Properties state = load(stateFile);
		byte[] answer = new byte[0];

		if ("dpiData".equals(request.getFirst("DATA_REG"))) {
			String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
			File dpiDir = new File(dir, "dpi");
			dpiDir.mkdirs();
			Files.write(new File(dpiDir, new File(request.getFirst("DPIDataFile")).getName()).toPath(), body);
			response.set("HAS_DPI_UPDATED", String.valueOf(checksum.equalsIgnoreCase(request.getFirst("Checksum"))));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
		String dataReg = form.getOrDefault("DATA_REG", "");
		String sensorId = request.getFirst("SENSOR_ID");
		boolean known = sensorId != null && request.getFirst("UNIQUE_ID") != null
				&& request.getFirst("UNIQUE_ID").equals(state.getProperty("uid." + sensorId));

		if ("INSTALL".equals(dataReg)) {
			String name = form.get("SENSOR_NAME");
			if (!settings.getProperty("INSTALLATION_KEY", "").equals(request.getFirst("SENSOR_INSTALLATION_KEY"))) {
				response.set("isValid", "false");
			} else if (state.containsKey("name." + name)) {
				response.set("isValid", "true");
				response.set("isSensorInstalled", "true");
			} else if (refuseDPILicence(form, response)) {
				response.set("isValid", "true");
			} else {
				String id = String.valueOf(Integer.parseInt(state.getProperty("lastId", "0")) + 1);
				state.setProperty("lastId", id);
				state.setProperty("name." + name, id);
				state.setProperty("uid." + id, UUID.randomUUID().toString());
				store(state, stateFile);
				response.set("isValid", "true");
				response.set("isSensorInstalled", "false");
				response.set("SENSOR_ID", id);
				response.set("UNIQUE_ID", state.getProperty("uid." + id));
				response.set("LISTENER_PORT", settings.getProperty("LISTENER_PORT"));
				response.set("FLOW_COUNT", settings.getProperty("FLOW_COUNT"));
			}
		} else if ("warmStart".equals(dataReg) || "statusCheck".equals(dataReg)) {
			response.set("isValid", String.valueOf(known));
			if (known) {
				refuseDPILicence(form, response);
				for (String key : new String[]{"LISTENER_PORT", "FLOW_COUNT", "NFG_STATE", "DPI_STATE", "SENSOR_STATE"}) {
					response.set(key, settings.getProperty(key));
				}
				if ("warmStart".equals(dataReg)) {
					state.setProperty("uid." + sensorId, UUID.randomUUID().toString());
					response.set("UNIQUE_ID", state.getProperty("uid." + sensorId));
				} else {
					report(sensorId, form);
				}
				String ppm = settings.getProperty("PPM_FILE", "");
				if (!ppm.isEmpty() && !ppm.equals(state.getProperty("ppm." + sensorId))) {
					state.setProperty("ppm." + sensorId, ppm);
					response.set("IS_PPM", "true");
					response.set("PPMFile", new File(ppm).getName());
					answer = Files.readAllBytes(new File(ppm).toPath());
				}
				store(state, stateFile);
			}
		} else if ("SPEED_TEST".equals(dataReg) && known) {
			report(sensorId, form);
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		if (answer.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
	}

	/**
	 * The licence answers: a sensor that asks as a DPI sensor never gets the DPI licence here.
	 */
	private static boolean refuseDPILicence(Map<String, String> form, Headers response) {
		String type = form.get("SENSOR_TYPE");
		if ("1".equals(type) || "2".equals(type)) {
			response.set("isDPILicAvail", "false");
			response.set("isDPILimitExceeded", "true");
			return true;
		}
		return false;
	}

	private void report(String sensorId, Map<String, String> form) throws IOException {
		StringBuilder line = new StringBuilder("SENSOR_ID=" + sensorId);
		form.forEach((key, value) -> line.append('&').append(key).append('=').append(value));
		try (FileWriter out = new FileWriter(new File(dir, "reports.txt"), true)) {
			out.write(line + System.lineSeparator());
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
			}
		}
		return props;
	}

	private static void store(Properties props, File file) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			props.store(fos, null);
		}
	}
}
