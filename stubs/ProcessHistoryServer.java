/*
 * Stand-in for the workflow server's GetProcessHistory.do servlet (not the real server):
 * answers /context/GetProcessHistory.do?processId=ID on localhost with the GanttData[] read
 * from stubs/history/ID.csv (a line an activity: task name;performer;start;end),
 * or 404 when the process has no file.
 */
import com.sun.net.httpserver.HttpServer;
import com.talrarex.util.GanttData;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProcessHistoryServer {

	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/context/GetProcessHistory.do", exchange -> {
			String sProcessId = "";
			String sQuery = exchange.getRequestURI().getQuery();
			for (String param : (sQuery == null ? "" : sQuery).split("&"))
				if (param.startsWith("processId="))
					sProcessId = param.substring("processId=".length());
			Path file = Paths.get("stubs", "history", sProcessId + ".csv");
			System.out.println("GetProcessHistory.do processId=" + sProcessId + " -> " + file);
			if (!Files.isRegularFile(file))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			List<GanttData> history = new ArrayList<>();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			{
				if (line.trim().isEmpty())
					continue;
				String[] fields = line.split(";", -1);
				history.add(new GanttData(fields[0], fields[1], fields[2], fields[3]));
			}
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody()))
			{
				out.writeObject(history.toArray(new GanttData[0]));
			}
		});
		server.start();
		System.out.println("GetProcessHistory.do on http://localhost:" + args[0] + "/context");
	}
}
