/*
 * Replacement for the maker's logging library, which cannot be had: a daily log file, written
 * from the calls this project makes.
 */
package it.cynotix.log;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

/**
 * Appends UTF-8 text to dir/baseFileName-yyyy-MM-dd.log, moving to a new file when the day
 * changes; every append is flushed, so a line can be read as soon as it is written.
 */
public class RotatingFileOutputStream {
	private final Conf conf;
	private LocalDate day = null;
	private Writer out = null;

	private RotatingFileOutputStream(Conf conf) {
		this.conf = conf;
	}

	public static Conf conf(Path dir, String baseFileName) {
		return new Conf(dir, baseFileName);
	}

	private Writer out() throws IOException {
		LocalDate today = LocalDate.now();
		if (!today.equals(day)) {
			close();
			Files.createDirectories(conf.dir);
			out = Files.newBufferedWriter(conf.dir.resolve(conf.baseFileName + "-" + today + ".log"), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			day = today;
		}
		return out;
	}

	public synchronized RotatingFileOutputStream append(CharSequence csq) throws IOException {
		Writer w = out();
		w.append(csq);
		w.flush();
		return this;
	}

	public synchronized RotatingFileOutputStream append(char c) throws IOException {
		return append(String.valueOf(c));
	}

	public synchronized void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
			day = null;
		}
	}

	public static class Conf {
		private final Path dir;
		private final String baseFileName;

		private Conf(Path dir, String baseFileName) {
			this.dir = dir;
			this.baseFileName = baseFileName;
		}

		public RotatingFileOutputStream build() {
			return new RotatingFileOutputStream(this);
		}
	}
}
