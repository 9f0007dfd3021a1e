/*
 * Starts an application server from the command line on the port given as the first argument (8080
 * by default) with the home directory given as the second. It writes a sample index page into
 * home/www when that folder is absent, and maps the folder to the root URI in a "site"
 * application. Applications and services are added before start is called.
 */
import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.urimapper.UriMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves on 127.0.0.1:port (default 8080) the admin application under /admin/ and the files of
 * home/www (home defaults to example-home under the working directory).
 */
public class Example {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path home = Path.of(args.length > 1 ? args[1] : "example-home").toAbsolutePath();
		Path www = home.resolve("www");
		// The page is written only when www is missing, so an existing folder, even an empty one,
		// is left as it is.
		if (!Files.exists(www)) {
			Files.createDirectories(www);
			Files.writeString(www.resolve("index.html"), "<!DOCTYPE html>\n<html><body><p>hello</p></body></html>\n");
		}

		AppServer appServer = AppServer.conf().withServerHome(home).withAdmin(null)
				.enableHttpLogs(home.resolve("logs"), "http").build();
		appServer.httpServer().addListenAddr(port, false);

		Application site = appServer.server().addApplication("site", ApplicationData::new);
		UriMapper mapper = new UriMapper();
		mapper.addStaticFileDir("www", www, "/");
		site.addService(mapper);

		appServer.start();
		System.out.println("listening on http://127.0.0.1:" + port + "/index.html and /admin/");
	}
}
