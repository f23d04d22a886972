// Stand-in for the provisioning server that StartActivity asks for an opcode's settings.
// It answers GET /lookup/greet over HTTPS from stubs/operators.txt, with the Base64 of the JSON that the app decodes;
// an opcode that is not all digits is a bad request, code 400.
package provisioning;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ProvisioningServer {
	private static final String[] FIELDS = {"i", "p", "ouI", "ouP", "s", "h", "f", "b"};

	/** Every opcode that a request asked for, in order. */
	public final List<String> opcodesSeen = Collections.synchronizedList(new ArrayList<>());
	private final HttpsServer server;

	public ProvisioningServer(String stubsDir) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(stubsDir + "/provisioning.p12")) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		List<String> table = Files.readAllLines(Paths.get(stubsDir, "operators.txt"));
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/lookup/greet", exchange -> {
			String opcode = null;
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals("opcode") && kv.length == 2)
					opcode = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
			opcodesSeen.add(opcode);
			byte[] body;
			try {
				body = Base64.getEncoder().encode(reply(table, opcode).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private static JSONObject reply(List<String> table, String opcode) throws Exception {
		if (opcode == null || !opcode.matches("[0-9]+"))
			return new JSONObject().put("code", "400");
		for (String line : table) {
			String[] cols = line.split("\\|", -1);
			if (line.startsWith("#") || cols.length != FIELDS.length + 1 || !cols[0].equals(opcode))
				continue;
			JSONObject data = new JSONObject();
			for (int i = 0; i < FIELDS.length; i++)
				data.put(FIELDS[i], cols[i + 1].isEmpty() ? JSONObject.NULL : cols[i + 1]);
			return new JSONObject().put("code", "200").put("data", data);
		}
		return new JSONObject().put("code", "500");
	}

	public ProvisioningServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}
}
