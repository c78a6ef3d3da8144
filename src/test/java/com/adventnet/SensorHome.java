/*
 * Copies the template home named by the home.template system property into a new temporary folder
 * and runs the sensor's mains and scripts against that copy, each child's output appended to
 * logs/child.txt. registered() chains a fresh copy with a SensorCall install against an Nfa, so a
 * test can start from a registered sensor. run and script block through waitFor, which kills a
 * child after 120 seconds; start hands back the live Process for tests that watch it. conf,
 * setConf, load and store read and rewrite Conf.properties and the Nfa's own properties files, and
 * await polls a condition for up to 90 seconds.
 */
package com.adventnet;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import nfa.standin.NFAServer;

/**
 * A fresh copy of the server home that the build lays out in target/home, and the ways the
 * install, the service and the update manager run the sensor's mains in it.
 */
public class SensorHome {

	public final File dir;

	public SensorHome() throws IOException {
		dir = Files.createTempDirectory("sensor-home").toFile();
		Path template = new File(System.getProperty("home.template")).toPath();
		// Files.walk yields each directory before its contents, so a file's parent folder exists
		// before the file is copied into it; the try closes the stream and the directory handles
		// it holds.
		try (Stream<Path> paths = Files.walk(template)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a String avoids mixing Path objects of two file
				// systems; the template root itself maps to dir, whose directory already exists.
				Path target = dir.toPath().resolve(template.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					// COPY_ATTRIBUTES keeps the permissions of the home's scripts, which script()
					// runs directly as ./name.
					Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/** A home whose sensor is registered with the NFA stand-in. */
	public static SensorHome registered(Nfa nfa) throws Exception {
		SensorHome home = new SensorHome();
		// Sensor type 0 through SensorCall's install path; SensorCall exits 0 once the install
		// call returns, so any other exit code fails the setup here.
		if (home.run("com.adventnet.SensorCall", "install", String.valueOf(nfa.port), "sensor", "0") != 0) {
			throw new AssertionError("registration failed");
		}
		return home;
	}

	public File file(String relative) {
		return new File(dir, relative);
	}

	/**
	 * A JVM running a main as the install runs it: server.home set, the home's jars, and the test
	 * classes for the test's own mains.
	 */
	public Process start(File workDir, List<String> jvmArgs, String mainClass, String... args) throws IOException {
		// The child uses the test's own Java, sees this copy as server.home, loads native
		// libraries from lib/native and has every jar in lib plus the test classes, whose folder
		// falls back to target/test-classes when test.classes.dir is unset.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + dir,
				"-Djava.library.path=" + file("lib/native"), "-cp", file("lib") + "/*" + File.pathSeparator + System.getProperty("test.classes.dir", "target/test-classes")));
		// Extra JVM options go after the class path and before the main class, so java reads them
		// as options and not as program arguments.
		cmd.addAll(jvmArgs);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// The logs folder must exist before appendTo can open logs/child.txt.
		file("logs").mkdirs();
		// Standard error is merged into standard output and both are appended, so all children of
		// one home share one child log.
		return new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(file("logs/child.txt"))).start();
	}

	public int run(String mainClass, String... args) throws Exception {
		// The working directory is the home's root, unlike tests that call start with bin.
		return waitFor(start(dir, List.of(), mainClass, args));
	}

	public int script(String relative, String... args) throws Exception {
		file("logs").mkdirs();
		// The command is ./name run from the script's own folder, e.g. bin/sum.sh runs as ./sum.sh
		// inside bin, so the script must be executable.
		List<String> cmd = new ArrayList<>(List.of("./" + new File(relative).getName()));
		cmd.addAll(Arrays.asList(args));
		return waitFor(new ProcessBuilder(cmd).directory(file(relative).getParentFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(file("logs/child.txt"))).start());
	}

	public static int waitFor(Process process) throws Exception {
		// A child still running after 120 seconds is killed and fails the test instead of hanging
		// it.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("timed out");
		}
		return process.exitValue();
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 250 ms; the condition is tested before the deadline on each pass, so one met
		// on the last poll still passes.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(250);
		}
	}

	public String read(String relative) {
		try {
			// A missing file reads as an empty string, so callers can test contains() before the
			// file exists; bytes are decoded with the platform charset.
			return file(relative).exists() ? new String(Files.readAllBytes(file(relative).toPath())) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The sensor's log: debug.txt, and debug.txt.N where another process held it. */
	public String log() {
		StringBuilder log = new StringBuilder();
		for (String name : file("logs").list()) {
			// Takes debug.txt and numbered siblings such as debug.txt.1, in the order the
			// directory lists them, and leaves out child.txt and sum.log.
			if (name.matches("debug\\.txt(\\.\\d+)?")) {
				log.append(read("logs/" + name));
			}
		}
		return log.toString();
	}

	public Properties conf() throws IOException {
		return load(file("conf/sensor/Conf.properties"));
	}

	/**
	 * Read, change and rewrite of the whole file; comments are lost, since Properties.load drops
	 * them.
	 */
	public void setConf(String key, String value) throws IOException {
		Properties props = conf();
		props.setProperty(key, value);
		store(props, file("conf/sensor/Conf.properties"));
	}

	public static Properties load(File file) throws IOException {
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(file)) {
			props.load(fis);
		}
		return props;
	}

	public static void store(Properties props, File file) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			props.store(fos, null);
		}
	}

	/** The NFA stand-in on a free loopback port, with its files in a folder of its own. */
	public static class Nfa implements AutoCloseable {
		public final File dir;
		public final HttpsServer server;
		public final int port;

		/**
		 * Port 0 lets the system choose a free port, which is then read back from the bound
		 * address.
		 */
		public Nfa() throws Exception {
			dir = Files.createTempDirectory("nfa").toFile();
			server = NFAServer.start(0, dir);
			port = server.getAddress().getPort();
		}

		/**
		 * Read, change and rewrite of nfa.properties with one key set, the way tests steer the Nfa
		 * server's answers.
		 */
		public void set(String key, String value) throws IOException {
			Properties settings = load(new File(dir, "nfa.properties"));
			settings.setProperty(key, value);
			store(settings, new File(dir, "nfa.properties"));
		}

		public Properties sensors() throws IOException {
			return load(new File(dir, "sensors.properties"));
		}

		public String reports() throws IOException {
			File reports = new File(dir, "reports.txt");
			// Empty until reports.txt exists.
			return reports.exists() ? new String(Files.readAllBytes(reports.toPath())) : "";
		}

		@Override
		public void close() {
			// A delay of 0 stops the server at once, without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
