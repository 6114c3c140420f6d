/*
 * The start: the app launched under Robolectric (its host here) from DiscoverActivity, with the
 * Sigfox backend replacement and the LS1 sensor stand-ins, used by commands on standard input.
 *   mvn -q test-compile exec:java -Dexec.args="[--data FILE] [flags] [SENSOR.properties ...]"
 * Flags: --no-adapter, --bluetooth-off, --location-off, --no-permission.
 * Commands, one a line: tap TEXT, type TEXT, back, wait SECONDS, sensor off, shot FILE.
 * After each it prints what the screen shows.
 */
package io.dorravik.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

public class Start {
    public static void main(String[] args) {
        // Robolectric runs Session in a class loader of its own, so the arguments go by property.
        System.setProperty("ls1.start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's threads would keep the process alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            String data = null;
            List<String> flags = new ArrayList<>();
            List<String> sensors = new ArrayList<>();
            String[] args = System.getProperty("ls1.start.args").split("\n");
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--data")) data = args[++i];
                else if (args[i].startsWith("--")) flags.add(args[i]);
                else if (!args[i].isEmpty()) sensors.add(args[i]);
            }
            Phone phone = new Phone(data);
            for (String file : sensors) phone.sensor(Ls1Sensor.load(file));
            for (String flag : flags) phone.set(flag);
            phone.launch();
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                try {
                    run(phone, line);
                } catch (RuntimeException e) {
                    System.out.println("  ! " + e.getMessage());
                }
                System.out.print(phone.screen());
            }
            phone.close();
        }

        private static void run(Phone phone, String line) throws Exception {
            String[] parts = line.split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap": phone.tap(arg); break;
                case "type": phone.type(arg); break;
                case "back": phone.back(); break;
                case "wait": phone.waitSeconds(Double.parseDouble(arg)); break;
                case "sensor": phone.sensorsOff(); break;
                case "shot": phone.shot(arg); break;
                default: throw new IllegalArgumentException("unknown command " + parts[0]);
            }
        }
    }
}
