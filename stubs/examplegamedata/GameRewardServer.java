// Stand-in for the game's reward server, not its code: on 127.0.0.1 at a free port,
// POST /ExampleGameData/GameReward.aspx reads the form (idx, gameid) and answers one plain-text
// line made from them. It keeps no rewards.
package examplegamedata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class GameRewardServer
{
	static final String PATH = "/ExampleGameData/GameReward.aspx";
	HttpServer mServer;

	public GameRewardServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(PATH, exchange ->
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8))
			{
				form.put(pair.getName(), pair.getValue());
			}
			byte[] answer = ("restored idx=" + form.get("idx") + " gameid=" + form.get("gameid")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		});
		mServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
